/*
 * Shows the end-of-photos screen and reports the user's choice to the host activity. A boolean
 * passed to newInstance and read in onCreate decides which bottom control appears: the
 * FeedbackView rating prompt or a plain continue button. The control not chosen is disabled and
 * made invisible but keeps its space. Both controls end in photoCompletionNextPressed. The
 * feedback view's next button passes true with its current rating, while the continue button
 * passes false and 0. A phone button calls photoCompletionHelpPressed, and the host is bound in
 * onAttach and must implement the listener interface.
 */
package me.calrolix.standard2.fragments.photos;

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
import me.calrolix.standard2.custom_views.FeedbackView;
import me.calrolix.standard2.utilities.BaseFragment;

public class PhotoCompletionFragment extends BaseFragment {

    /**
     * Bundle key for the rating flag, written in newInstance and read in onCreate.
     */
    public static final String ARG_PHOTO_REVIEW_FLAG = "PhotoReviewFlagParam";

    private TextView mTitleLabel;
    private TextView mMainLabel;
    private TextView mContentLabel;
    private TextView mEstimateLabel;

    private TextView mNextLabel;
    private TextView mNextSublabel;
    private Button mContinueButton;

    private FeedbackView mFeedbackView;

    private ImageButton mPhoneButton;
    private OnFragmentInteractionListener mListener;

    /**
     * Stays false when no arguments bundle is present, which selects the continue button over the
     * rating prompt.
     */
    private boolean mShowsPhotoRating = false;

    /**
     * The framework re-creates the fragment through this constructor; the rating flag survives
     * because it travels in the arguments bundle.
     */
    public PhotoCompletionFragment() {
    }

    /**
     * Use this factory method to create a new instance of the completion fragment.
     *
     * @return A new instance of fragment PhotoCompletionFragment.
     */
    public static PhotoCompletionFragment newInstance(
            boolean showsPhotoRating) {
        PhotoCompletionFragment fragment = new PhotoCompletionFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PHOTO_REVIEW_FLAG, showsPhotoRating);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the flag keeps its default of false.
        if (getArguments() != null) {
            mShowsPhotoRating = getArguments().getBoolean(ARG_PHOTO_REVIEW_FLAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_photo_completion, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // help button
        mPhoneButton = (ImageButton) getView().findViewById(R.id.completionPhoneButton);
        mPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.photoCompletionHelpPressed();
            }
        });
        // labels
        mTitleLabel = (TextView) view.findViewById(R.id.completionTitleLabel);
        mMainLabel = (TextView) view.findViewById(R.id.completionMainLabel);
        mContentLabel = (TextView) view.findViewById(R.id.completionContentLabel);
        mNextLabel = (TextView) view.findViewById(R.id.completionNextUpLabel);
        mEstimateLabel = (TextView) view.findViewById(R.id.completionEstimateLabel);
        mNextSublabel = (TextView) view.findViewById(R.id.completionNextSublabel);

        // feedback view
        mFeedbackView = (FeedbackView) view.findViewById(R.id.feedbackView);
        // Wires the button exposed as a field of the FeedbackView instead of a button in this
        // layout.
        mFeedbackView.mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The score is read when the button is clicked, so it reflects the latest rating
                // the user picked.
                mListener.photoCompletionNextPressed(true, mFeedbackView.mRatingScore);
            }
        });

        // continue button
        mContinueButton = (Button) view.findViewById(R.id.completionNextButton);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes false and a score of 0, so the host can tell the two buttons apart by the
                // first argument.
                mListener.photoCompletionNextPressed(false, 0);
            }
        });

        applyTypefaces();
    }

    private void applyTypefaces() {
        // label types
        ArrayList<TextView> labels = new ArrayList<>(Arrays.asList(
                mTitleLabel,
                mMainLabel,
                mContentLabel,
                mEstimateLabel,
                mNextSublabel));
        super.setTextViewTypefaces(labels, mRegularQuicksand);
        // The Button can sit in a TextView list because Button extends TextView.
        ArrayList<TextView> boldLabels = new ArrayList<>(Arrays.asList(
                mNextLabel,
                mContinueButton));
        // After this bold set, applyTypefaces also runs setupCompletionBottomView, so visibility
        // is decided only once all views have been found.
        super.setTextViewTypefaces(boldLabels, mBoldQuicksand);

        // bottom dynamic components
        setupCompletionBottomView();
    }

    /**
     * With the flag true, the feedback view is visible and enabled while the continue button is
     * invisible and disabled. With the flag false, the two swap, so exactly one bottom control is
     * active.
     */
    private void setupCompletionBottomView() {
        // show/hide dynamic options based on whether or not photo rating active
        int ratingVisibility = mShowsPhotoRating ?
                View.VISIBLE : View.INVISIBLE;
        int continueVisibility = mShowsPhotoRating ?
                View.INVISIBLE : View.VISIBLE;

        // set prompt visibility
        mFeedbackView.setEnabled(mShowsPhotoRating);
        mFeedbackView.setVisibility(ratingVisibility);

        // set continue visibility
        mContinueButton.setEnabled(!mShowsPhotoRating);
        mContinueButton.setVisibility(continueVisibility);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host lacks the interface, because every click handler here
        // calls mListener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public interface OnFragmentInteractionListener {
        void photoCompletionHelpPressed();

        /**
         * feedbackSelected is true only from the feedback view's button, and ratingScore is then
         * that view's mRatingScore.
         */
        void photoCompletionNextPressed(boolean feedbackSelected, int ratingScore);
    }
}
