/*
 * Shows three opt-in switches for text, push and email notifications and reports their settings to
 * the host activity when Save is tapped. newInstance stores the starting states in the arguments
 * Bundle, and onCreate copies them into the three boolean fields. onViewCreated sets each switch
 * from its field, then wires a listener that keeps the field and the switch's On/Off label in step
 * with the user. The Save button sends the three fields to the listener the host supplied in
 * onAttach, so the host must implement OnFragmentInteractionListener or attaching fails.
 */
package me.calrolix.standard2.fragments.preferences;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.TextViewCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.BaseFragment;

public class PreferencesFragment extends BaseFragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate; the same key must be used on
     * both sides or the state falls back to false.
     */
    public static final String ARG_TEXT_ENABLED = "TextEnabledParam";
    public static final String ARG_PUSH_ENABLED = "PushEnabledParam";
    public static final String ARG_EMAIL_ENABLED = "EmailEnabledParam";

    // Input vars
    private boolean mTextEnabled = false;
    /**
     * Each flag is read from the arguments in onCreate and then rewritten by its switch's
     * listener, so at any time it holds the switch's current state, which is what Save sends.
     */
    private boolean mPushEnabled = false;
    private boolean mEmailEnabled = false;

    // Local vars
    private TextView mMainLabel;
    private TextView mSubLabel;
    private TextView mTextNotifLabel;
    private TextView mPushNotifLabel;
    private TextView mEmailNotifLabel;
    private TextView mDisclaimerLabel;
    private Button mSaveButton;

    private Switch mTextSwitch;
    private Switch mPushSwitch;
    private Switch mEmailSwitch;

    /**
     * Set in onAttach and cleared in onDetach; the Save click handler calls it.
     */
    private OnFragmentInteractionListener mListener;

    public PreferencesFragment() {
        // Required empty public constructor
    }

    /**
     * The states go into the arguments rather than fields because the system rebuilds a fragment
     * through the empty constructor and restores only its saved arguments.
     */
    public static PreferencesFragment newInstance(boolean textOptInStatus, boolean pushOptInStatus, boolean emailOptInStatus) {
        PreferencesFragment fragment = new PreferencesFragment();

        Bundle args = new Bundle();

        args.putBoolean(ARG_TEXT_ENABLED, textOptInStatus);
        args.putBoolean(ARG_PUSH_ENABLED, pushOptInStatus);
        args.putBoolean(ARG_EMAIL_ENABLED, emailOptInStatus);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, all three fields keep their false defaults; getBoolean also returns
        // false for any key that is missing.
        if (getArguments() != null) {
            mTextEnabled = getArguments().getBoolean(ARG_TEXT_ENABLED);
            mPushEnabled = getArguments().getBoolean(ARG_PUSH_ENABLED);
            mEmailEnabled = getArguments().getBoolean(ARG_EMAIL_ENABLED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preferences, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d("preferencesFragment", "onViewCreated");

        // Adding references for all labels that will need to be formatted
        mMainLabel = (TextView) view.findViewById(R.id.preferencesMainLabel);
        mSubLabel = (TextView) view.findViewById(R.id.preferencesSublabel);
        mTextNotifLabel = (TextView) view.findViewById(R.id.textLabel);
        mPushNotifLabel = (TextView) view.findViewById(R.id.pushLabel);
        // The auto-size range runs from ten below this resource value up to it, in 1sp steps, so a
        // value of 24 lets the push label shrink from 24sp to 14sp to fit its space.
        int maxFontSize = getActivity().getResources().getInteger(R.integer.preferences_option_label_max_size);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mPushNotifLabel, maxFontSize-10, maxFontSize, 1,  TypedValue.COMPLEX_UNIT_SP);
        mEmailNotifLabel = (TextView) view.findViewById(R.id.emailLabel);
        mDisclaimerLabel = (TextView) view.findViewById(R.id.disclaimerLabel);


        // Set up switches
        mTextSwitch = (Switch) view.findViewById(R.id.textSwitch);
        // setChecked runs before the listener is attached, so the initial state does not fire
        // onCheckedChanged; toggleSwitch is therefore called by hand to give the switch its
        // matching On/Off text.
        mTextSwitch.setChecked(mTextEnabled);
        toggleSwitch(mTextSwitch, mTextEnabled);
        mTextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Keeps the field that Save reads in step with the switch.
                mTextEnabled = isChecked;
                toggleSwitch(compoundButton, isChecked);
            }
        });

        // Same order as the text switch: set the state, set the label, then attach the listener.
        mPushSwitch = (Switch) view.findViewById(R.id.pushSwitch);
        mPushSwitch.setChecked(mPushEnabled);
        toggleSwitch(mPushSwitch, mPushEnabled);
        mPushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mPushEnabled = isChecked;
                toggleSwitch(compoundButton, isChecked);
            }
        });

        mEmailSwitch = (Switch) view.findViewById(R.id.emailSwitch);
        mEmailSwitch.setChecked(mEmailEnabled);
        toggleSwitch(mEmailSwitch, mEmailEnabled);
        mEmailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mEmailEnabled = isChecked;
                toggleSwitch(compoundButton, isChecked);
            }
        });

        mSaveButton = (Button) view.findViewById(R.id.saveButton);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the fields rather than reading the switches, relying on the check
                // listeners above having copied every change into them.
                mListener.preferencesSaved(mTextEnabled, mPushEnabled, mEmailEnabled);
            }
        });

        // Runs last because it reads every label and the button found above.
        setTypefaces();
    }

    /**
     * Writes the switch's own text, "On" when checked and "Off" otherwise. It takes a
     * CompoundButton so each listener's argument can be passed straight in.
     */
    private void toggleSwitch(CompoundButton compoundButton, boolean isChecked) {
        String switchSetting = "Off";
        if (isChecked) {
            switchSetting = "On";
        }
        compoundButton.setText(switchSetting);
    }

    /**
     * Changes the email opt-in switch without user interaction.
     */
    public void changeEmailSwitch(boolean setting) {
        // setChecked fires the email switch's listener when the state changes, so mEmailEnabled
        // and the On/Off text follow as if the user had toggled it. mEmailSwitch is set only in
        // onViewCreated, so call this only once the view exists.
        mEmailSwitch.setChecked(setting);
    }

    /**
     * Sets the typefaces of the fragment's TextViews
     */
    private void setTypefaces() {
        // Button extends TextView, so mSaveButton fits in this list; bold goes to the main label
        // and the button, and regular goes to the rest.
        ArrayList<TextView> boldTextViewList = new ArrayList<>(Arrays.asList(
                mMainLabel,
                mSaveButton
        ));
        setTextViewTypefaces(boldTextViewList, mBoldQuicksand);

        ArrayList<TextView> regularTextViewList = new ArrayList<>(Arrays.asList(
                mSubLabel,
                mTextNotifLabel,
                mPushNotifLabel,
                mEmailNotifLabel,
                mDisclaimerLabel
        ));
        setTextViewTypefaces(regularTextViewList, mRegularQuicksand);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Checking here makes a host that lacks the callback fail on attach rather than on the
        // first Save tap.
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
     * Implemented by the host activity; preferencesSaved receives the states in text, push, email
     * order, the same order newInstance takes them.
     */
    public interface OnFragmentInteractionListener {
        void preferencesSaved(boolean textOptInStatus, boolean pushOptInStatus, boolean emailOptInStatus);
    }
}
