/*
 * Presents a three-step overview with a continue button and a call-help button. Each step has its
 * own number, header and sub-text view, all looked up in onViewCreated. applyTypefaces then puts
 * the three numbers and the button in bold and every other text view in regular. Both buttons log
 * the click under TAG and then call the host activity, which onAttach requires to implement
 * OnFragmentInteractionListener and which onDetach releases.
 */
package me.calrolix.standard2.fragments.vin;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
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

public class VinProcessOverviewFragment extends BaseFragment {
    private static final String ARG_PARAM1 = "param1";

    /**
     * Log tag for both click handlers.
     */
    private static final String TAG = "ProcessOverviewFragment";

    private TextView mCallHelpText;
    private TextView mHeader;

    /**
     * Each step row has a number, a header and a sub-text view; applyTypefaces styles the numbers
     * bold and the headers and sub-texts regular.
     */
    private TextView mStep1Header;
    private TextView mStep1Sub;
    private TextView mFirstNumber;
    private TextView mStep2Header;
    private TextView mStep2Sub;
    private TextView mSecondNumber;
    private TextView mStep3Header;
    private TextView mStep3Sub;
    private TextView mThirdNumber;

    private ImageButton mCallHelpButton;
    private Button mGoButton;

    /**
     * Set in onAttach and cleared in onDetach; both click handlers call it.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment VinProcessOverviewFragment.
     */
    public static VinProcessOverviewFragment newInstance() {
        // Attaches an empty arguments Bundle, so getArguments() is non-null even though nothing is
        // stored in it.
        VinProcessOverviewFragment fragment = new VinProcessOverviewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public VinProcessOverviewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_process_overview, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up in full before applyTypefaces runs at the end, because that method
        // reads every view field set here.
        mCallHelpButton = (ImageButton) view.findViewById(R.id.processOverviewCallHelp);
        mCallHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Clicked help!");
                // The help action is left to the host; the log line only records the tap.
                mListener.processOverviewHelpPressed();
            }
        });
        mCallHelpText = (TextView) view.findViewById(R.id.processOverviewCallText);
        mHeader = (TextView) view.findViewById(R.id.processOverviewHeader);

        mStep1Header = (TextView) view.findViewById(R.id.overviewStep1Header);
        mStep1Sub = (TextView) view.findViewById(R.id.step1SubText);
        mFirstNumber = (TextView) view.findViewById(R.id.firstRowNumber);
        mStep2Header = (TextView) view.findViewById(R.id.overviewStep2Header);
        mStep2Sub = (TextView) view.findViewById(R.id.step2SubText);
        mSecondNumber = (TextView) view.findViewById(R.id.secondRowNumber);

        mStep3Header = (TextView) view.findViewById(R.id.overviewStep3Header);
        mStep3Sub = (TextView) view.findViewById(R.id.step3SubText);
        mThirdNumber = (TextView) view.findViewById(R.id.thirdRowNumber);

        mGoButton = (Button) view.findViewById(R.id.processOverviewGoButton);

        mGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Clicked continue");
                // Continuing is left to the host; this fragment keeps no state about which step
                // the user is on.
                mListener.processOverviewPressedContinue();
            }
        });

        applyTypefaces();
    }

    private void applyTypefaces() {
        // Button extends TextView, so mGoButton can share this list with the three step numbers.
        ArrayList<TextView> boldTextViewList = new ArrayList<>(Arrays.asList(
                mFirstNumber,
                mSecondNumber,
                mThirdNumber,
                mGoButton
        ));
        setTextViewTypefaces(boldTextViewList, mBoldQuicksand);

        // Every text view that is not a step number goes here, including the call-help text beside
        // the phone button.
        ArrayList<TextView> regularTextViewList = new ArrayList<>(Arrays.asList(
                mCallHelpText,
                mHeader,
                mStep1Header,
                mStep1Sub,
                mStep2Header,
                mStep2Sub,
                mStep3Header,
                mStep3Sub
        ));
        setTextViewTypefaces(regularTextViewList, mRegularQuicksand);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the callbacks fails here, at attach, instead of at the first tap.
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
     * processOverviewPressedContinue answers the go button and processOverviewHelpPressed answers
     * the call-help button.
     */
    public interface OnFragmentInteractionListener {
        void processOverviewPressedContinue();
        void processOverviewHelpPressed();
    }
}
