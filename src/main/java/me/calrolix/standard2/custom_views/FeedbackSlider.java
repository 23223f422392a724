/*
 * Lets the user pick a whole-number score, either by dragging a thumb along a track or by tapping
 * the minus and plus buttons in a floating score view that follows the thumb. A drag runs from
 * onTouch through updateScore: updateViews moves both views, then the score is worked out from the
 * thumb's offset. Button taps and setScore work the other way: they set mScore first, and
 * onScoreChanged(true) then places the thumb for that score. Both paths share mScore, tell the
 * listener about every change, and swap between the score view and the instruction text. All
 * positions come from measured widths, so they only make sense once layout has run.
 */
package me.calrolix.standard2.custom_views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.CalrolixStandardApp;

/**
 * Slider with a draggable thumb and a floating score view holding minus and plus buttons. The
 * score runs from minScore to maxScore, or is NA_SCORE when unset.
 */
public class FeedbackSlider extends RelativeLayout implements View.OnTouchListener {
    /**
     * Boxed, but the comparisons with the int mScore unbox it, so they compare values.
     */
    public static final Integer NA_SCORE = -1;
    private static final int INVALID_POINTER_ID = -1;
    private ImageView mSliderThumb;
    private LinearLayout mAccessoryView;
    private LinearLayout mSliderTrack;
    private ImageButton mMinusButton;
    private ImageButton mPlusButton;
    private TextView mScoreTextView;
    private TextView mInstructionTextView;
    private TextView mBottomNATextView;
    private TextView mNotLikelyTextView;
    private TextView mVeryLikelyTextView;

    /**
     * Id of the pointer whose moves drive the thumb, or INVALID_POINTER_ID when no drag is in
     * progress.
     */
    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * X of the active pointer at the previous event, in this view's coordinates; each move adds
     * the change since then to the thumb margin.
     */
    private float mLastTouchX;

    /**
     * Inclusive bounds, so the defaults give 11 possible scores, 0 to 10.
     */
    private int maxScore = 10;
    private int minScore = 0;
    /**
     * Package-private, so classes in this package can read or write it without calling the
     * listener.
     */
    int mScore = NA_SCORE;

    private FeedbackSliderListener mListener;

    public FeedbackSlider(Context context) {
        super(context);
        init(context);
    }

    public FeedbackSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflates the layout into this view; every findViewById call below depends on this having
        // run first.
        inflate(context, R.layout.feedback_slider, this);
        mSliderThumb = (ImageView) findViewById(R.id.sliderThumb);
        mAccessoryView = (LinearLayout) findViewById(R.id.accessoryView);
        // These three are looked up inside the accessory view, so they move with it when
        // updateViews shifts its margin.
        mMinusButton = (ImageButton) mAccessoryView.findViewById(R.id.minusButton);
        mMinusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stepping down from minScore clears the score to NA_SCORE rather than stopping at
                // the minimum.
                if (mScore > minScore) {
                    mScore--;
                } else {
                    mScore = NA_SCORE;
                }
                // Passes true so the thumb jumps to the new score's position, unlike a drag, where
                // the finger has already placed it.
                onScoreChanged(true);
            }
        });
        mPlusButton = (ImageButton) mAccessoryView.findViewById(R.id.plusButton);
        mPlusButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // From NA_SCORE (-1) this goes straight to 0. At maxScore the tap does nothing and
                // the listener is not called.
                if (mScore < maxScore) {
                    mScore++;
                    onScoreChanged(true);
                }
            }
        });

        mScoreTextView = (TextView) mAccessoryView.findViewById(R.id.scoreTextView);

        mInstructionTextView = (TextView) findViewById(R.id.slideToRateTextView);
        mBottomNATextView = (TextView) findViewById(R.id.bottomNATextView);
        mNotLikelyTextView = (TextView) findViewById(R.id.notLikelyTextView);
        mVeryLikelyTextView = (TextView) findViewById(R.id.veryLikelyTextView);
        mSliderTrack = (LinearLayout) findViewById(R.id.sliderTrack);

        // Listens to its own touches; onTouch turns away any touch that does not land on the
        // thumb.
        setOnTouchListener(this);
        setTypefaces();
    }

    private void setTypefaces() {
        // The application object must be a CalrolixStandardApp, or this cast throws.
        Typeface quicksandBold = ((CalrolixStandardApp) getContext().getApplicationContext()).mQuicksandBold;
        Typeface quicksandRegular = ((CalrolixStandardApp) getContext().getApplicationContext()).mQuicksandRegular;

        mScoreTextView.setTypeface(quicksandRegular);

        mInstructionTextView.setTypeface(quicksandRegular);
        mBottomNATextView.setTypeface(quicksandBold);
        mNotLikelyTextView.setTypeface(quicksandBold);
        mVeryLikelyTextView.setTypeface(quicksandBold);
    }

    public int getScore() {
        return mScore;
    }

    public void setScore(int score) {
        mScore = score;
        onScoreChanged(true);
    }

    public void setListener(FeedbackSliderListener listener) {
        mListener = listener;
    }

    private int getThumbMinX() {
        return 0;
    }

    /**
     * The thumb's left margin may range from 0 up to this view's width minus the thumb's width,
     * which keeps the whole thumb inside. Before measurement both widths are 0.
     */
    private int getThumbMaxX() {
        return getMeasuredWidth() - mSliderThumb.getMeasuredWidth();
    }

    private int getAccessoryViewMinX() {
        return 0;
    }

    private int getAccessoryViewMaxX() {
        return getMeasuredWidth() - mAccessoryView.getMeasuredWidth();
    }

    /**
     * Used by the drag path, which has already placed the views, so nothing is snapped to the
     * score's exact position.
     */
    private void onScoreChanged() {
        onScoreChanged(false);
    }

    private void onScoreChanged(boolean updateViews) {
        // The listener runs first and on every call, even when setScore passes the value that is
        // already set.
        if (mListener != null) {
            mListener.scoreChanged(mScore);
        }

        if (mScore == NA_SCORE) {
            mAccessoryView.setVisibility(View.INVISIBLE);
            mInstructionTextView.setVisibility(View.VISIBLE);
        } else {
            mScoreTextView.setText(String.format("%d", mScore));
            mMinusButton.setVisibility(View.VISIBLE);
            mPlusButton.setVisibility(View.VISIBLE);

            // Because this is an else-if, when minScore equals maxScore only the minus button is
            // hidden.
            if (mScore == minScore) {
                mMinusButton.setVisibility(View.INVISIBLE);
            } else if (mScore == maxScore) {
                mPlusButton.setVisibility(View.INVISIBLE);
            }
            mAccessoryView.setVisibility(View.VISIBLE);
            mInstructionTextView.setVisibility(View.INVISIBLE);
        }
        if (updateViews) {
            int scoreWidth = getScoreStepWidth();

            if (mScore == NA_SCORE) {
                updateViews(0);
            } else {
                // Thumb margin is the track's left edge plus score times step width; for example,
                // track left 10, step 30 and score 5 give 160. NA_SCORE parks the thumb at the far
                // left instead.
                updateViews(mSliderTrack.getLeft() + scoreWidth * mScore);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Compares screen (raw) coordinates with the thumb's on-screen rectangle. Every event,
        // moves and lifts included, must fall on the thumb, or it is returned unconsumed.
        Rect bounds = new Rect();
        mSliderThumb.getGlobalVisibleRect(bounds);
        if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
            return false;
        }

        int action = event.getAction();

        // Masking removes the pointer index bits, so multi-touch down and up actions match these
        // cases.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = event.getActionIndex();
                final float x = event.getX(pointerIndex);
                mLastTouchX = x;
                // Records the id of the pointer at index 0; from here on, moves are tracked by
                // this id, not by index.
                mActivePointerId = event.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Find the index of the active pointer and fetch its position
                final int pointerIndex =
                        event.findPointerIndex(mActivePointerId);
                final float x = event.getX(pointerIndex);

                // Calculate the distance moved
                final float dx = x - mLastTouchX;

                // Move the object
                RelativeLayout.LayoutParams lp =
                        (RelativeLayout.LayoutParams) mSliderThumb.getLayoutParams();
                // New margin is the current margin plus the finger's movement; for example, margin
                // 100 and a 12 px move right give 112. It is passed on unclamped.
                int newX = (int) (lp.leftMargin + dx);
                updateScore(newX);

                // Remember this touch position for the next move event
                mLastTouchX = x;

                break;
            }

            case MotionEvent.ACTION_UP: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            // Another finger lifting, while at least one stays down.
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = event.getActionIndex();
                final int pointerId = event.getPointerId(pointerIndex);

                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = event.getX(newPointerIndex);
                    mActivePointerId = event.getPointerId(newPointerIndex);
                }
                break;
            }
        }

        // Every event that lands on the thumb is consumed.
        return true;
    }

    private int getScoreStepWidth() {
        int totalWidth = mSliderTrack.getMeasuredWidth();

        int scoreRange = maxScore - minScore + 1;
        // Integer division, e.g. a 330 px track over 11 scores gives 30 px per step; the remainder
        // pixels are dropped.
        return totalWidth / scoreRange;
    }

    /**
     * Clamps the thumb margin into its range, applies it, then centres the score view over the
     * clamped thumb position.
     */
    private void updateViews(int newLeftMargin) {
        if (newLeftMargin < getThumbMinX()) {
            newLeftMargin = getThumbMinX();
        } else if (newLeftMargin > getThumbMaxX()) {
            newLeftMargin = getThumbMaxX();
        }

        // Update slider view
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) mSliderThumb.getLayoutParams();
        lp.leftMargin = newLeftMargin;
        // Setting the params again asks for a new layout, so the changed margin takes effect.
        mSliderThumb.setLayoutParams(lp);

        // Update accessory view
        lp =
                (RelativeLayout.LayoutParams) mAccessoryView.getLayoutParams();
        // Centers the score view over the thumb, e.g. margin 100, thumb 40 and score view 80 give
        // 100 + 20 - 40 = 80. Both edges are clamped, so the score view stays inside this view.
        int newAccessoryViewLeftMargin =
                newLeftMargin + mSliderThumb.getMeasuredWidth() / 2 - mAccessoryView.getMeasuredWidth() / 2;

        if (newAccessoryViewLeftMargin < getAccessoryViewMinX()) {
            newAccessoryViewLeftMargin = getAccessoryViewMinX();
        } else if (newAccessoryViewLeftMargin > getAccessoryViewMaxX()) {
            newAccessoryViewLeftMargin = getAccessoryViewMaxX();
        }

        lp.leftMargin = newAccessoryViewLeftMargin;
        mAccessoryView.setLayoutParams(lp);

        invalidate();
    }

    private void updateScore(int newMarginLeft) {
        // The views move first, using the raw margin; updateViews clamps its own copy.
        updateViews(newMarginLeft);

        int scoreWidth = getScoreStepWidth();

        // The score comes from the thumb margin relative to the track, rounded, the inverse of
        // where onScoreChanged places the thumb for a score. Margin 100, track left 10 and 30 px
        // steps give 90 / 30 = 3. This uses the unclamped margin.
        int sliderOffset = newMarginLeft - mSliderTrack.getLeft();
        int newScore = (int) Math.round(sliderOffset / (double) scoreWidth);
        
        // Rounding decides where the score clears; with step 30 and minScore 0, an offset of -10
        // rounds to 0 and keeps score 0, while -20 rounds to -1 and becomes NA_SCORE.
        if (newScore < minScore) {
            newScore = NA_SCORE;
        } else if (newScore > maxScore) {
            newScore = maxScore;
        }

        // Set directly, without updateViews, so the thumb stays where the finger put it instead of
        // snapping to the step.
        mScore = newScore;
        onScoreChanged();
    }

    /**
     * Receives every change, including NA_SCORE when the score is cleared.
     */
    public static interface FeedbackSliderListener {
        /**
         * Called from onScoreChanged with the current score, which is NA_SCORE (-1) or a value
         * from minScore to maxScore.
         */
        void scoreChanged(int score);
    }
}
