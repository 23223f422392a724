/*
 * Shows a prompt asking whether to check for updates and passes a yes or no tap to the hosting
 * activity through its OnFragmentInteractionListener. The host must implement that interface when
 * the fragment attaches. The view is inflated, then onViewCreated looks up the text and both
 * buttons before binding clicks and typefaces.
 */
package me.calrolix.standard2.fragments.activation;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.BaseFragment;

/*

    Displays a message asking the user if they'd like to check for updates, and
    presents them with a "yes"/"no" option, reported to the parent activity.

 */
public class UpdateRequestFragment extends BaseFragment {

    private OnFragmentInteractionListener mListener;

    // views
    private TextView mMainText;
    private Button mNoButton, mYesButton;


    public UpdateRequestFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty arguments bundle; the fragment takes no parameters.
     */
    public static UpdateRequestFragment newInstance() {
        UpdateRequestFragment fragment = new UpdateRequestFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_update_request, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMainText = (TextView) view.findViewById(R.id.updatesTextField);
        mNoButton = (Button) view.findViewById(R.id.updatesNoButton);
        mYesButton = (Button) view.findViewById(R.id.updatesYesButton);

        setupButtons();
        setTypefaces();
    }


    /**
     * Light face for the message, regular for "no", bold for "yes".
     */
    private void setTypefaces() {
        mMainText.setTypeface(mLightQuicksand);
        mNoButton.setTypeface(mRegularQuicksand);
        mYesButton.setTypeface(mBoldQuicksand);
    }


    /**
     * Each button forwards straight to the host and does nothing else in the fragment.
     */
    private void setupButtons() {
        mNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.declinedUpdates();
            }
        });

        mYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.approvedUpdates();
            }
        });
    }


    // communication with parent activity
    public interface OnFragmentInteractionListener {
        void declinedUpdates();
        void approvedUpdates();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener makes attaching throw, so the click handlers can call
        // mListener without checking it.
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
}
