/*
 * Collects a six-character activation code in a masked EditText and mirrors it, one upper-cased
 * character per box, into six TextViews. Input passes a length filter and a character-set filter,
 * and each text change redraws the boxes and enables the submit button only at full length. A code
 * given to newInstance travels through the fragment arguments into onViewCreated, where a
 * confirmation dialog is shown, the code is typed into the field, and dismissing the dialog
 * submits it. Submission and the start of input go to the host activity, which must implement
 * OnFragmentInteractionListener and can call showInvalidCodeText after a rejected code.
 */
package me.calrolix.standard2.fragments.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.BaseFragment;

public class CodeInputFragment extends BaseFragment
{


    /**
     * Host activity, set in onAttach and cleared in onDetach; the click, editor and dialog
     * callbacks reach it through this field.
     */
    private OnFragmentInteractionListener mListener;
    private static final String BUNDLE_DEEP_ACTIVATION_CODE_KEY = "Calrolix_S2_BUNDLE_DEEP_ACTIVATION_CODE_KEY";

    private static String TAG = "CodeInputFragment";

    /**
     * Code taken from the arguments in onCreate; onViewCreated clears it after use, so a later
     * recreation of the view neither shows the popup again nor refills the field.
     */
    private String mDeepLinkActivationCode = "";

    public CodeInputFragment() { }

    public static CodeInputFragment newInstance(String deepLinkActivationCode) {
        CodeInputFragment fragment = new CodeInputFragment();
        // Only a code of exactly MAX_LENGTH characters is stored. Any other length leaves the
        // fragment without arguments, so it opens in plain manual-entry mode.
        if (!deepLinkActivationCode.isEmpty() && deepLinkActivationCode.length() == MAX_LENGTH) {
            Bundle args = new Bundle();
            args.putString(BUNDLE_DEEP_ACTIVATION_CODE_KEY, deepLinkActivationCode);
            fragment.setArguments(args);
        }
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the field keeps its empty default, which onViewCreated reads as no
        // deep-link code.
        if (getArguments() != null)
            mDeepLinkActivationCode = getArguments().getString(BUNDLE_DEEP_ACTIVATION_CODE_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_code_input, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCodeInput = (EditText) view.findViewById(R.id.codeInputEditText);
        // With a deep-link code the dialog takes the place of the automatic keyboard, because the
        // field is filled below and the user only has to confirm.
        if (!mDeepLinkActivationCode.isEmpty())
            showDeepLinkPopup();
        else
            showSoftKeyboard(getActivity(), mCodeInput);
        mCode1 = (TextView) view.findViewById(R.id.code1);
        mCode2 = (TextView) view.findViewById(R.id.code2);
        mCode3 = (TextView) view.findViewById(R.id.code3);
        mCode4 = (TextView) view.findViewById(R.id.code4);
        mCode5 = (TextView) view.findViewById(R.id.code5);
        mCode6 = (TextView) view.findViewById(R.id.code6);

        mCodeInputLayout = (LinearLayout) view.findViewById(R.id.codeInputLayout);
        mSubmitButton = (Button) view.findViewById(R.id.activationSubmitButton);

        mHeaderText = (TextView) view.findViewById(R.id.headerText);
        mErrorText = (TextView) view.findViewById(R.id.codeInputErrorText);
        mHeaderSubtext = (TextView) view.findViewById(R.id.headerSubtext);
        mLowerSubtext = (TextView) view.findViewById(R.id.codeInputLowerSubtext);

        // The error line starts hidden; showInvalidCodeText makes it visible.
        mErrorText.setVisibility(View.INVISIBLE);
        mErrorText.setText(getString(R.string.login_activation_label_errorText));

        // Starts disabled; setCodeFields turns it on only for a full-length code.
        mSubmitButton.setEnabled(false);

        // Filters and the text watcher are installed before the setText below, so the deep-link
        // code passes through the filters and the watcher fills the six boxes and enables the
        // button for it.
        setupCodeInput();
        setClicklisteners();
        setTypefaces();
        mCodeInput.setText(mDeepLinkActivationCode);
        mDeepLinkActivationCode = "";
        mListener.codeInputStarted();
    }

    /** Let the user know to just hit OK - we're going to attempt submitting what they got */
    private void showDeepLinkPopup () {
        AlertDialog confirmation = new AlertDialog.Builder(getContext())
                .setMessage(R.string.login_activation_deep_linking_popup_message)
                .setPositiveButton(R.string.login_activation_deep_linking_popup_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        confirmation.setCanceledOnTouchOutside(true);
        // Any dismissal (OK, a touch outside, or back) submits the code. The dialog is shown
        // before the field is filled, but dismissal comes from the user after onViewCreated has
        // set the text.
        confirmation.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                submitCode();
            }
        });
        confirmation.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only while the code field still has focus, so it does not stay open
        // after the screen goes away.
        if (mCodeInput.hasFocus()) {
            imm.hideSoftInputFromWindow(mCodeInput.getWindowToken(), 0);
        }

    }

    private void setClicklisteners()
    {
        // The boxes are plain TextViews and typing goes to mCodeInput, so a tap on the row
        // refocuses that field and asks for the keyboard again.
        mCodeInputLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoftKeyboard(getActivity(), mCodeInput);
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitCode();
            }
        });
    }

    /**
     * Sends the field text in whatever case it was typed; only the boxes show it upper-cased.
     */
    private void submitCode()
    {
        String code = mCodeInput.getText().toString();
        mListener.submitCode(code);
    }

    private void setTypefaces()
    {
        super.setTextViewTypefaces(new ArrayList<TextView>(Arrays.asList(new TextView[] {mHeaderText})), mLightQuicksand);
        super.setTextViewTypefaces(new ArrayList<TextView>(Arrays.asList(new TextView[] {mHeaderSubtext, mSubmitButton})), mBoldQuicksand);
        super.setTextViewTypefaces(new ArrayList<TextView>(Arrays.asList(new TextView[] {mErrorText, mLowerSubtext, mCode1, mCode2, mCode3, mCode4, mCode5, mCode6})), mRegularQuicksand);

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

    public interface OnFragmentInteractionListener {

        void submitCode(String code);

        void codeInputStarted();
    }

    /**
     * If requestFocus fails, no keyboard is requested. SHOW_IMPLICIT leaves the system free to
     * decline.
     */
    public static void showSoftKeyboard(Activity activity, View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // UI references
    TextView mCode1, mCode2, mCode3, mCode4, mCode5, mCode6, mErrorText, mHeaderText, mHeaderSubtext, mLowerSubtext;
    EditText mCodeInput;
    LinearLayout mCodeInputLayout;
    private Button mSubmitButton;
    static final int MAX_LENGTH = 6;
    /**
     * Characters the filter accepts; each is matched in upper or lower case.
     */
    final String ALLOWABLE_CHARACTERS = "BCDFGHJKLMNPQRSTVWXZ123456789";
    private void setupCodeInput()
    {
        // Rejects a whole insertion when any of its characters is outside the set, by returning ""
        // in its place, and returns null to keep it unchanged. For example, typing "b" passes as
        // the lower-case form, while pasting "b0" is dropped entirely because '0' is not in the
        // set.
        InputFilter customFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence charSequence, int start, int end, Spanned spanned, int destStart, int destEnd) {
                for (int i = start; i < end; i++) {
                    if (ALLOWABLE_CHARACTERS.indexOf(charSequence.charAt(i)) == -1 && ALLOWABLE_CHARACTERS.toLowerCase().indexOf(charSequence.charAt(i)) == -1) {
                        return "";
                    }
                }
                return null;
            }
        };
        // The password variation masks the typed characters, so only the boxes show them.
        mCodeInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // LengthFilter comes first and cuts an insertion to fit six characters, then the custom
        // filter checks what remains.
        mCodeInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(MAX_LENGTH), customFilter});

        mCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setCodeFields();
            }
        });
        mCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d("CodeInput", "onEditorAction: done pressed");

                    // Done submits only a full-length code, but returns true either way, so the
                    // action is consumed even when nothing is sent.
                    if (mSubmitButton.isEnabled())
                        submitCode();
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Redraws all six boxes from the field text. For example, "bc1" gives "B", "C" and "1", boxes
     * four to six get the null character (which upper-casing leaves unchanged), and the button
     * stays disabled because 3 is less than 6.
     */
    private void setCodeFields()
    {
        String codeString = mCodeInput.getText().toString();
        for (int i = 0; i < MAX_LENGTH; ++i) {
            Character singleCharacter = '\0';
            if (i < codeString.length())
                singleCharacter = codeString.charAt(i);
            String characterString = singleCharacter.toString().toUpperCase();
            switch (i) {
                case 0:
                    mCode1.setText(characterString);
                    break;
                case 1:
                    mCode2.setText(characterString);
                    break;
                case 2:
                    mCode3.setText(characterString);
                    break;
                case 3:
                    mCode4.setText(characterString);
                    break;
                case 4:
                    mCode5.setText(characterString);
                    break;
                case 5:
                    mCode6.setText(characterString);
                    break;
            }
        }
        // The button is enabled only for a full-length code.
        if (codeString.length() == MAX_LENGTH) {
            mSubmitButton.setEnabled(true);
        } else {
            mSubmitButton.setEnabled(false);
        }
    }

    /**
     * Switches the header to the error text and shows the error line; the entered code stays in
     * the field.
     */
    public void showInvalidCodeText()
    {
        mHeaderText.setText(R.string.login_activation_label_mainError);
        mErrorText.setVisibility(View.VISIBLE);
    }
}
