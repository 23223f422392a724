/*
 * Collects the address an estimate should be emailed to, for the recipient type picked on the
 * previous screen. The option and any prefilled address come in through newInstance arguments, and
 * onCreate reads them back. Saved instance state, when present, overrides them. onViewCreated
 * prefills and focuses the field, shows the keyboard, and sets the prompt and icon by option.
 * Pressing Done with an address that passes Utils.isValidEmail hands the text to the host activity
 * through the listener. The host must implement the listener interface, which onAttach enforces,
 * and the reference is dropped again in onDetach.
 */
package me.calrolix.standard2.fragments.emailEstimate;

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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.BaseFragment;
import me.calrolix.standard2.utilities.Utils;

/**
 * The entry fragment of the email process that allows the user to enter who they would like to
 * send an email to
 */
public class EmailEntryFragment extends BaseFragment {
    /**
     * The same keys are used both for the creation arguments and for the saved instance state, so
     * onCreate can read either source the same way.
     */
    private static final String ARG_EMAIL_OPTION = "EmailOptionParam";
    private static final String ARG_SAVED_EMAIL = "ARG_SAVED_EMAIL";

    /**
     * Set from EmailOptionFragment's choice; the switch in onViewCreated picks the prompt text and
     * icon from it.
     */
    private EmailOptionFragment.EmailOptions mSelectedOption;
    /**
     * Text placed in the field when the view is built; starts empty and is replaced by the
     * argument or saved value in onCreate.
     */
    private String mSavedEmail = "";

    private ImageButton mBackButton;
    private ImageButton mExitButton;
    private ImageView mEntryImage;
    private TextView mMainLabel;
    private EditText mEntryEditText;
    private ImageButton mClearButton;

    /**
     * The host activity, assigned in onAttach and nulled in onDetach; every button and Done
     * handler calls through it.
     */
    private OnFragmentInteractionListener mListener;

    public EmailEntryFragment() {}

    /**
     * The address is stored with putSerializable but read with getString in onCreate, which works
     * because a String is Serializable.
     */
    public static EmailEntryFragment newInstance(
            EmailOptionFragment.EmailOptions selectedOption, String savedEmail) {
        EmailEntryFragment fragment = new EmailEntryFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_EMAIL_OPTION, selectedOption);
        args.putSerializable(ARG_SAVED_EMAIL, savedEmail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read first and saved state second, so on recreation the saved values win
        // over the original arguments.
        if (getArguments() != null) {
            mSelectedOption = (EmailOptionFragment.EmailOptions)
                    getArguments().getSerializable(ARG_EMAIL_OPTION);
            mSavedEmail = getArguments().getString(ARG_SAVED_EMAIL);
        }
        if (savedInstanceState != null) {
            mSelectedOption = (EmailOptionFragment.EmailOptions)
                    savedInstanceState.getSerializable(ARG_EMAIL_OPTION);
            mSavedEmail = savedInstanceState.getString(ARG_SAVED_EMAIL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes under the same keys onCreate reads, so a recreated fragment keeps its option and
        // address.
        savedInstanceState.putSerializable(ARG_EMAIL_OPTION, mSelectedOption);
        savedInstanceState.putString(ARG_SAVED_EMAIL, mSavedEmail);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_email_entry, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBackButton = (ImageButton) view.findViewById(R.id.emailEntryBackButton);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is opened when the view is built, so it is closed here before
                // control returns to the host.
                sharedApp().dismissKeyboard(getActivity());
                mListener.backPressed();
            }
        });
        mExitButton = (ImageButton) view.findViewById(R.id.emailEntryCancelButton);
        mExitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedApp().dismissKeyboard(getActivity());
                mListener.exitPressed();
            }
        });

        mEntryImage = (ImageView) view.findViewById(R.id.emailEntryImage);
        mMainLabel = (TextView) view.findViewById(R.id.emailEntryLabel);
        mEntryEditText = (EditText) view.findViewById(R.id.emailEntryEditText);
        // The text is set before the watcher is attached, so a prefilled address does not run
        // checkEditTextInput and the clear button stays hidden until the first edit.
        mEntryEditText.setText(mSavedEmail);
        mEntryEditText.requestFocus();
        sharedApp().showKeyboard(mEntryEditText);
        mEntryEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every change, including the empty text set by the clear button,
                // keeping the clear button in step with the field.
                checkEditTextInput();
            }
        });

        mEntryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done is consumed even when the address fails validation, so nothing is submitted
                // and the keyboard stays up; any other action returns false and gets the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (Utils.isValidEmail(mEntryEditText.getText().toString())) {
                        submitEmail();
                    }
                    return true;
                }
                return false;
            }
        });

        mClearButton = (ImageButton) view.findViewById(R.id.entry_clear_button);
        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also fires the watcher, which hides the button; the next line
                // hides it directly as well.
                mEntryEditText.setText("");
                mClearButton.setVisibility(View.INVISIBLE);
            }
        });
        mClearButton.setVisibility(View.INVISIBLE);

        // Chooses the prompt and icon for the option; the default branch keeps whatever the layout
        // defines.
        switch (mSelectedOption) {
            case Self:
                mMainLabel.setText(R.string.home_email_label_yourselfPrompt);
                mEntryImage.setImageResource(R.drawable.email_yourself_icon);
                break;
            case Shop:
                mMainLabel.setText(R.string.home_email_label_shopPrompt);
                mEntryImage.setImageResource(R.drawable.email_shop_icon);
                break;
            case Other:
                mMainLabel.setText(R.string.home_email_label_otherPrompt);
                mEntryImage.setImageResource(R.drawable.email_estimate_icon);
                break;
            default:
                break;
        }

        setTypefaces();
    }

    private void setTypefaces() {
        mMainLabel.setTypeface(mBoldQuicksand);
        mEntryEditText.setTypeface(mRegularQuicksand);
    }

    /**
     * Sends the field text exactly as typed, with no trimming, after closing the keyboard.
     */
    private void submitEmail() {
        sharedApp().dismissKeyboard(getActivity());
        mListener.emailSubmitted(mEntryEditText.getText().toString());
    }

    /**
     * Any non-empty text, even a single space, shows the clear button; for example "a" gives
     * VISIBLE and "" gives INVISIBLE.
     */
    private void checkEditTextInput() {
        boolean results =
                (mEntryEditText.getText().toString().length() > 0);
        mClearButton.setVisibility(results ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time so the click handlers can call mListener without a type check.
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

    /**
     * Implemented by the host activity to move back, leave the flow, or continue with the entered
     * address.
     */
    public interface OnFragmentInteractionListener {
        void exitPressed();
        void backPressed();
        void emailSubmitted(String email);
    }
}
