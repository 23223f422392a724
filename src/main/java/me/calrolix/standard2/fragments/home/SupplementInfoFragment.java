package me.calrolix.standard2.fragments.home;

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
 * An information screen whose two buttons hand off to the host: one shows the estimate, the other
 * the supplement FAQ. It extends BaseFragment directly rather than ClaimDetailBaseFragment.
 */
public class SupplementInfoFragment extends BaseFragment {
    private OnFragmentInteractionListener mListener;

    // GUI elements
    private TextView mMainLabel;
    private TextView mTopTextView;
    private TextView mTopTextSubview;
    private TextView mMiddleTextView;
    private TextView mBottomTextView;
    private Button mUnderstandButton;
    private Button mFAQButton;

    public SupplementInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SupplementInfoFragment.
     */
    public static SupplementInfoFragment newInstance() {
        // The arguments bundle is always empty; nothing is passed in.
        SupplementInfoFragment fragment = new SupplementInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home_supplement_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Define all of the text views that we'll use.
        mMainLabel = (TextView) view.findViewById(R.id.mainTextView);
        mTopTextView = (TextView) view.findViewById(R.id.topTextView);
        mTopTextSubview = (TextView) view.findViewById(R.id.topTextSubview);
        mMiddleTextView = (TextView) view.findViewById(R.id.middleTextView);
        mBottomTextView = (TextView) view.findViewById(R.id.bottomTextView);

        // Set up the buttons.
        mUnderstandButton = (Button) view.findViewById(R.id.understandButton);
        mFAQButton = (Button) view.findViewById(R.id.faqButton);

        // Hook up the understand button to show the estimate.
        mUnderstandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is set in onAttach and cleared in onDetach, so these handlers work
                // only while the fragment is attached.
                mListener.showEstimate();
            }
        });

        // Hook up the FAQ button to push to the supplement FAQ.
        mFAQButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.pushToSupplementFAQ();
            }
        });

        // Set the fonts so that we can use Quicksand.
        setTypefaces();
    }

    private void setTypefaces() {
        // Apply Quicksand fonts to all of the regular-sized elements.
        super.setTextViewTypefaces(new ArrayList<>(Arrays.asList(mMainLabel,
                        mTopTextView,
                        mTopTextSubview,
                        mMiddleTextView,
                        mBottomTextView)),
                        mRegularQuicksand);

        // Then do the same to the smaller, bold buttons.
        super.setTextViewTypefaces(new ArrayList<>(Arrays.asList(mUnderstandButton,
                        mFAQButton)),
                        mBoldQuicksand);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener; attaching to any other context throws.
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
        // The click handlers above dereference mListener, so they depend on the fragment being
        // attached.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void showEstimate();
        void pushToSupplementFAQ();
    }
}
