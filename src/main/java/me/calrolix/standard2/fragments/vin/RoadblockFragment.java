/*
 * Shows the screen reached after camera access is denied, explaining why photos need it and
 * offering two ways on: a phone button and a button that triggers requestCameraPermissions. Both
 * buttons only forward to the host activity through OnFragmentInteractionListener, which onAttach
 * requires the host to implement. onViewCreated finds the views, sets the explanation text, and
 * then applies typefaces.
 */
package me.calrolix.standard2.fragments.vin;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.BaseFragment;

public class RoadblockFragment extends BaseFragment {

    private static final String TAG = "RoadblockFragment";

    // Local Vars
    private TextView mBottomTextView;
    private TextView mPhoneButtonTextView;
    private TextView mPrimaryTextView;
    private TextView mSecondaryTextView;

    /**
     * Set in onAttach and cleared in onDetach; both click handlers call it.
     */
    private OnFragmentInteractionListener mListener;
    private ImageButton mPhoneButton;
    private Button mRoadblockButton;

    /**
     * Use this factory method to create a new instance of RoadblockFragment with no starting params
     * @return A new instance of RoadblockFragment
     */
    public static RoadblockFragment newInstance() {
        // Attaches an empty arguments Bundle, so getArguments() is non-null even though nothing is
        // stored in it.
        RoadblockFragment fragment = new RoadblockFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public RoadblockFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_roadblock, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPhoneButton = (ImageButton) view.findViewById(R.id.roadblock_phone_button);
        mPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call itself is left to the host; the fragment holds no number or dialing
                // code.
                mListener.callFromRoadblock();
            }
        });
        mRoadblockButton = (Button) view.findViewById(R.id.roadblock_button);
        mRoadblockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host makes the permission request; nothing in this fragment receives its
                // result.
                mListener.requestCameraPermissions();
            }
        });


        mPhoneButtonTextView = (TextView) view.findViewById(R.id.roadblock_phone_text);
        mPrimaryTextView = (TextView) view.findViewById(R.id.roadblock_main_text);
        mSecondaryTextView = (TextView) view.findViewById(R.id.roadblock_secondary_text);
        // Set in code, this text replaces whatever the layout gives roadblock_secondary_text. The
        // double newlines put a blank line between the three sentences.
        mSecondaryTextView.setText(
            "You've denied camera access." +
            "\n\n" +
            "Without camera access you cannot take photos" +
            "\n\n" +
            "Without photos we cannot estimate your vehicles damage");
        mBottomTextView = (TextView) view.findViewById(R.id.roadblock_bottom_text);

        // Called after every view above is found, since it reads all of those fields.
        setTypefaces();
    }

    /**
     * Sets the typefaces of the fragment's TextViews
     */
    private void setTypefaces() {
        ArrayList<TextView> regularTextViewList = new ArrayList<>(Arrays.asList(
                mPhoneButtonTextView,
                mPrimaryTextView,
                mSecondaryTextView
        ));
        setTextViewTypefaces(regularTextViewList, mRegularQuicksand);

        // mRoadblockButton can join this list because Button extends TextView; the bottom text and
        // the button are bold, and the other three views are regular.
        ArrayList<TextView> boldTextViewList = new ArrayList<>(Arrays.asList(
                mBottomTextView,
                mRoadblockButton
        ));
        setTextViewTypefaces(boldTextViewList, mBoldQuicksand);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rejects a host without the callbacks at attach time instead of at the first button tap.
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
     * Host-side callbacks: requestCameraPermissions answers the main button and callFromRoadblock
     * answers the phone button.
     */
    public interface OnFragmentInteractionListener {
        void requestCameraPermissions();
        void callFromRoadblock();
    }
}
