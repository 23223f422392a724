/*
 * Shows three rating buttons. A tap on one stores a score (1 to 3) and a matching "selected"
 * drawable, then switches to a result state. In that state the middle button alone stays visible,
 * showing the chosen image, and the change and next buttons appear. The change button switches
 * back to choosing. configureFeedbackView is the only method that moves between the two states,
 * and each rating listener sets the score and drawable before calling it. The public fields let
 * callers read the score and reach the child views.
 */
package me.calrolix.standard2.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.CalrolixStandardApp;

public class FeedbackView extends RelativeLayout {

    View rootView;
    public TextView mMainLabel;
    public TextView mSelectionLabel;

    public Button mChangeButton;
    public Button mNextButton;

    public ImageButton mBadRating;
    public ImageButton mAverageRating;
    public ImageButton mGoodRating;
    /**
     * Stays 0 until a rating is tapped. Going back with the change button leaves the last choice
     * in place.
     */
    public int mRatingScore = 0;

    /**
     * Drawable resource id the middle button shows in the result state; it must be set before
     * configureFeedbackView(true) is called.
     */
    private int mSelectedRating;

    public FeedbackView(Context context) {
        super(context);

        init(context);
    }

    public FeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        // With this view passed as the parent, inflate returns this view, so rootView refers to
        // the FeedbackView itself.
        rootView = inflate(context, R.layout.feedback_view, this);
        mMainLabel = (TextView) findViewById(R.id.feedbackLabel);
        mSelectionLabel = (TextView) findViewById(R.id.feedbackSelect);
        mBadRating = (ImageButton) findViewById(R.id.feedbackBadRating);
        mBadRating.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedRating = R.drawable.rating_bad_selected;
                mRatingScore = 1;
                configureFeedbackView(true);
            }
        });
        mAverageRating = (ImageButton) findViewById(R.id.feedbackAverageRating);
        mAverageRating.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedRating = R.drawable.rating_average_selected;
                mRatingScore = 2;
                configureFeedbackView(true);
            }
        });
        mGoodRating = (ImageButton) findViewById(R.id.feedbackGoodRating);
        mGoodRating.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectedRating = R.drawable.rating_good_selected;
                mRatingScore = 3;
                configureFeedbackView(true);
            }
        });
        mChangeButton = (Button) findViewById(R.id.feedbackChangeButton);
        mChangeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                configureFeedbackView(false);
            }
        });
        // Starts in the choosing state, with change and next hidden and disabled, just as
        // configureFeedbackView(false) would leave them.
        mChangeButton.setVisibility(INVISIBLE);
        mChangeButton.setEnabled(false);

        mNextButton = (Button) findViewById(R.id.feedbackNextButton);
        mNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        mNextButton.setVisibility(INVISIBLE);
        mNextButton.setEnabled(false);


        setTypefaces();
    }

    private void setTypefaces() {
        // The application object must be a CalrolixStandardApp, or this cast throws.
        Typeface quicksandBold = ((CalrolixStandardApp) getContext().getApplicationContext()).mQuicksandBold;
        Typeface quicksandRegular = ((CalrolixStandardApp) getContext().getApplicationContext()).mQuicksandRegular;
        mMainLabel.setTypeface(quicksandBold);
        mSelectionLabel.setTypeface(quicksandRegular);
        mChangeButton.setTypeface(quicksandRegular);
        mNextButton.setTypeface(quicksandBold);
    }

    private void configureFeedbackView(boolean showSelection) {
        // True shows the result state, false restores the three choices. The enabled flags below
        // follow the visibility, so hidden buttons cannot be tapped, and the middle button is
        // disabled while it only displays the choice.
        if (showSelection) {
            mSelectionLabel.setVisibility(INVISIBLE);
            mBadRating.setVisibility(INVISIBLE);
            mGoodRating.setVisibility(INVISIBLE);
            mChangeButton.setVisibility(VISIBLE);
            mNextButton.setVisibility(VISIBLE);
            // The middle button always shows the choice; for example, tapping good puts
            // rating_good_selected in the average position.
            mAverageRating.setImageResource(mSelectedRating);
        } else {
            mSelectionLabel.setVisibility(VISIBLE);
            mBadRating.setVisibility(VISIBLE);
            mGoodRating.setVisibility(VISIBLE);
            mChangeButton.setVisibility(INVISIBLE);
            mNextButton.setVisibility(INVISIBLE);
            // Restores the default middle image, since the selected one was written over it.
            mAverageRating.setImageResource(R.drawable.rating_average);
        }

        mBadRating.setEnabled(!showSelection);
        mAverageRating.setEnabled(!showSelection);
        mGoodRating.setEnabled(!showSelection);
        mChangeButton.setEnabled(showSelection);
        mNextButton.setEnabled(showSelection);
    }
}
