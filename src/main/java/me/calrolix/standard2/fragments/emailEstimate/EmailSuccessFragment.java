/*
 * Confirms a sent estimate by showing the address it went to. Lets the user either finish the flow
 * or email another copy. The address is passed into newInstance, read in onCreate, and replaced by
 * saved instance state when the fragment is recreated. Both buttons only report to the host
 * activity through the listener, so the next screen is chosen there. The host must implement the
 * listener, which onAttach enforces.
 */
package me.calrolix.standard2.fragments.emailEstimate;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.BaseFragment;

/**
 * The fragment in the email process that allows the user to exit the process or send additional
 * emails with estimate
 */
public class EmailSuccessFragment extends BaseFragment {
    /**
     * Key used both for the creation arguments and for the saved instance state.
     */
    private static final String ARG_SUBMITTED_EMAIL = "SubmittedEmailParam";

    private TextView mMainLabel;
    private TextView mSublabel;
    private TextView mEmailLabel;
    private Button mDoneButton;
    private Button mAdditionalSubmissionButton;

    /**
     * The address shown in mEmailLabel; filled in onCreate from the arguments or the saved state.
     */
    private String mSubmittedEmail;

    private OnFragmentInteractionListener mListener;

    public EmailSuccessFragment() {}

    public static EmailSuccessFragment newInstance(String submittedEmail) {
        EmailSuccessFragment fragment = new EmailSuccessFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SUBMITTED_EMAIL, submittedEmail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read before saved state, so a restored value replaces the one passed at
        // creation.
        if (getArguments() != null) {
            mSubmittedEmail = getArguments().getString(ARG_SUBMITTED_EMAIL);
        }
        if (savedInstanceState != null) {
            mSubmittedEmail = savedInstanceState.getString(ARG_SUBMITTED_EMAIL);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored with putSerializable but read back with getString in onCreate, which works
        // because a String is Serializable.
        savedInstanceState.putSerializable(ARG_SUBMITTED_EMAIL, mSubmittedEmail);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_email_success, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMainLabel = (TextView) view.findViewById(R.id.success_main_label);
        mSublabel = (TextView) view.findViewById(R.id.success_sublabel);
        mEmailLabel = (TextView) view.findViewById(R.id.success_email_label);
        // Shows whatever onCreate loaded; the label is not updated anywhere else afterwards.
        mEmailLabel.setText(mSubmittedEmail);
        mDoneButton = (Button) view.findViewById(R.id.success_done_button);
        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the email flow through the host; this fragment itself does nothing else on
                // done.
                mListener.finishedEmailingEstimate();
            }
        });
        mAdditionalSubmissionButton = (Button) view.findViewById(R.id.success_additional_email_button);
        mAdditionalSubmissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the host start another round of the flow for a further recipient.
                mListener.emailAdditionalEstimate();
            }
        });

        setTypefaces();
    }

    private void setTypefaces() {
        // The heading and the done button are bold, while the sublabel, the address and the
        // additional email button use the regular typeface, both inherited from BaseFragment.
        ArrayList<TextView> boldList = new ArrayList<>(Arrays.asList(mMainLabel, mDoneButton));
        super.setTextViewTypefaces(boldList, mBoldQuicksand);
        ArrayList<TextView> regularList = new ArrayList<>(Arrays.asList(mSublabel, mEmailLabel,
                mAdditionalSubmissionButton));
        super.setTextViewTypefaces(regularList, mRegularQuicksand);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws when the host lacks the callbacks, so the button handlers can call mListener
        // without a check.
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
     * Implemented by the host activity to either send the estimate again or close the email
     * process.
     */
    public interface OnFragmentInteractionListener {
        void emailAdditionalEstimate();
        void finishedEmailingEstimate();
    }
}
