/*
 * Offers the first choice in the email flow: send the estimate to yourself, to a shop, or to
 * someone else, or cancel. Each option button reports its matching EmailOptions value to the host
 * activity through pushToEntry. The host is expected to open EmailEntryFragment with that value.
 * The cancel button calls cancelEmailEstimate instead. No arguments or saved state are kept, and
 * the host must implement the listener, which onAttach checks.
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
 * The first fragment in the email process that allows users to choose who they would like to
 * email the estimate.
 */
public class EmailOptionFragment extends BaseFragment {
    private TextView mMainLabel;
    private Button mEmailSelfButton;
    private Button mEmailShopButton;
    private Button mEmailOtherButton;
    private Button mCancelButton;

    /**
     * The host activity, set in onAttach and cleared in onDetach; used by all four button
     * handlers.
     */
    private OnFragmentInteractionListener mListener;

    public EmailOptionFragment() {}

    /**
     * No parameters are needed, so the argument Bundle stays empty.
     */
    public static EmailOptionFragment newInstance() {
        EmailOptionFragment fragment = new EmailOptionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_email_option, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMainLabel = (TextView) view.findViewById(R.id.mainText);
        mEmailSelfButton = (Button) view.findViewById(R.id.emailSelfButton);
        mEmailSelfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option button maps to exactly one enum value, and EmailEntryFragment
                // switches on that value to pick its prompt and icon.
                mListener.pushToEntry(EmailOptions.Self);
            }
        });
        mEmailShopButton = (Button) view.findViewById(R.id.emailShopButton);
        mEmailShopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.pushToEntry(EmailOptions.Shop);
            }
        });
        mEmailOtherButton = (Button) view.findViewById(R.id.emailOtherButton);
        mEmailOtherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.pushToEntry(EmailOptions.Other);
            }
        });
        mCancelButton = (Button) view.findViewById(R.id.cancelButton);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.cancelEmailEstimate();
            }
        });
        setTypefaces();
    }

    private void setTypefaces() {
        // The heading and the three option buttons use the bold typeface from BaseFragment, while
        // cancel gets the regular one on the next lines.
        ArrayList<TextView> boldList = new ArrayList<>(Arrays.asList(mMainLabel, mEmailSelfButton,
                mEmailShopButton, mEmailOtherButton));
        super.setTextViewTypefaces(boldList, mBoldQuicksand);
        mCancelButton.setTypeface(mRegularQuicksand);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time when the host lacks the callbacks, so the click handlers never
        // need a type check.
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
     * Passed to EmailEntryFragment.newInstance, which stores it in a Bundle as a Serializable;
     * enums are Serializable, so no extra handling is needed.
     */
    public enum EmailOptions {Self, Shop, Other}

    /**
     * Callbacks the host activity implements to leave the flow or move on to address entry.
     */
    public interface OnFragmentInteractionListener {
        void cancelEmailEstimate();
        void pushToEntry(EmailOptions option);
    }
}
