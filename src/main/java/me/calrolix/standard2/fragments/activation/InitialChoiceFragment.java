/*
 * Shows the first activation screen with two buttons, one to start a new claim and one to log in
 * to an existing account, and forwards each tap to the host activity through
 * OnFragmentInteractionListener. The host is captured in onAttach and cleared in onDetach. It is
 * also told each time the fragment resumes.
 */
package me.calrolix.standard2.fragments.activation;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Arrays;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.BaseFragment;

public class InitialChoiceFragment extends BaseFragment {

    private OnFragmentInteractionListener mListener;

    private Button mInspectionButton;
    private Button mLoginButton;

    private static String TAG = "InitialChoiceFragment";

    /**
     * The argument bundle is empty; onCreate reads nothing from it.
     */
    public static InitialChoiceFragment newInstance() {
        InitialChoiceFragment fragment = new InitialChoiceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public InitialChoiceFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_initial_choice, container, false);
    }

    /**
     * Calls the host on every resume, not only the first display; this relies on onAttach having
     * set mListener.
     */
    @Override
    public void onResume() {
        super.onResume();

        mListener.onInitialResumed();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mInspectionButton = (Button) view.findViewById(R.id.initNewInspectionButton);
        mLoginButton = (Button) view.findViewById(R.id.initLoginButton);

        // Each tap is logged under TAG and then forwarded to the host; the fragment itself changes
        // no state.
        mInspectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User clicked new claim");
                mListener.choiceStartNewClaim();
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User clicked existing account");
                mListener.choiceExistingAccount();
            }
        });

        setFonts();
    }

    /**
     * Both buttons share the bold Quicksand typeface held by the base class.
     */
    private void setFonts() {
        super.setTextViewTypefaces(new ArrayList<>(Arrays.asList(
                mLoginButton,
                mInspectionButton)
        ), mBoldQuicksand);
    }

    /**
     * Throws if the host does not implement the listener, since the buttons and onResume call it
     * without a null check.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof InitialChoiceFragment.OnFragmentInteractionListener) {
            mListener = (InitialChoiceFragment.OnFragmentInteractionListener) context;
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
     * Implemented by the hosting activity; choiceStartNewClaim and choiceExistingAccount map to
     * the two buttons, and onInitialResumed maps to onResume.
     */
    public interface OnFragmentInteractionListener {
        void choiceStartNewClaim();
        void choiceExistingAccount();
        void onInitialResumed();
    }
}
