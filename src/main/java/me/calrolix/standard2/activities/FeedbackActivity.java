/*
 * Walks the user through two rating questions, one per screen: first the carrier question with the
 * provider name coloured and bolded, then the claims question, which also accepts a comment. The
 * feedbacks list and currentFeedbackIndex are the shared state. Slider moves arrive in
 * scoreChanged and are written into the current entry, Next and back move the index, and updateUI
 * redraws the screen from that entry. On the last question, Next submits both scores and the
 * claims comment, then refetches the assignment and opens the completion screen. It finishes with
 * a result that marks rating as done, while comments round-trip through FeedbackCommentsActivity
 * and onActivityResult.
 */
package me.calrolix.standard2.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.standard2.R;
import me.calrolix.standard2.custom_views.CustomTypefaceSpan;
import me.calrolix.standard2.custom_views.FeedbackSlider;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.utilities.AbstractCompatActivity;
import me.calrolix.standard2.utilities.CalrolixStandardApp;
import me.calrolix.standard2.utilities.UserFlow;

public class FeedbackActivity extends AbstractCompatActivity implements FeedbackSlider.FeedbackSliderListener {

    /**
     * Key of the boolean extra put on the RESULT_OK data, set to true only after both the
     * submission and the assignment refetch succeed.
     */
    public static String EXTRA_DONE_RATING = "EXTRA_DONE_RATING";

    private ImageButton mPhoneButton;
    private ImageButton mBackButton;
    private TextView mHeaderTitleTextView;
    private TextView mQuestionTextView;
    private FeedbackSlider feedbackSlider;
    private Button nextButton;
    private Button addCommentButton;

    /**
     * Auto-size bounds in sp for the question text; the minimum is derived, so 28 gives 18.
     */
    private int maxTextSize = 28;
    private int minTextSize = maxTextSize - 10;

    /**
     * Ordered answers: index 0 is the carrier question and index 1 is the claims question, as
     * built by initFeedbackQuestions. Submission reads them by these positions.
     */
    private List<Feedback> feedbacks = new ArrayList<>();
    /**
     * Stays within 0 to size-1, because Next only increments while below size-1 and back only
     * decrements while above 0.
     */
    private int currentFeedbackIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mPhoneButton = (ImageButton) findViewById(R.id.phoneButton);
        mPhoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                showPhoneModal(UserFlow.FEEDBACK, false);
            }
        });

        mHeaderTitleTextView = (TextView) findViewById(R.id.headerTitleLabel);

        mBackButton = (ImageButton) findViewById(R.id.backButton);
        mBackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();
            }

        });

        mQuestionTextView = (TextView) findViewById(R.id.questionTextView);
        // The question shrinks in 1 sp steps from 28 down to 18 sp so long provider names still
        // fit.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                mQuestionTextView, minTextSize, maxTextSize, 1,
                TypedValue.COMPLEX_UNIT_SP);

        feedbackSlider = (FeedbackSlider) findViewById(R.id.feedbackSlider);
        // Registers this activity so that every slider change reaches scoreChanged.
        feedbackSlider.setListener(this);

        nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // With two questions, index 0 advances to 1 and redraws; at index 1 the else
                // branch submits instead.
                if (currentFeedbackIndex < feedbacks.size() - 1) {
                    currentFeedbackIndex++;
                    updateUI();
                } else {

                    // Scores are read by fixed position, so the carrier entry must be first and
                    // the claims entry second; only the claims comment is sent.
                    int carrierScore = feedbacks.get(0).score;
                    int claimsScore = feedbacks.get(1).score;
                    String comment = feedbacks.get(1).comment;

                    final String authToken = sharedApp().getLoggedInUser().authentication_token;
                    showLoadingDialog();
                    sharedApp().getAPI().submitFeedback(
                            authToken,
                            sharedApp().getCurrentAssignment().claim.id,
                            carrierScore,
                            claimsScore,
                            comment,
                            new CalrolixAPI.Callback<Void>() {

                                @Override
                                public void onSuccess(Void result, int status) {
                                    // The assignment is fetched again after a successful
                                    // submission, and the app's stored copy is replaced before the
                                    // completion screen opens.
                                    sharedApp().getAPI().fetchAssignment(
                                            authToken,
                                            sharedApp().getCurrentAssignmentId(),
                                            new CalrolixAPI.Callback<Assignment>() {

                                                @Override
                                                public void onSuccess(Assignment assignment, int statusCode) {
                                                    sharedApp().updateAssignment(assignment);

                                                    // The completion screen is started before this
                                                    // activity finishes with RESULT_OK and
                                                    // EXTRA_DONE_RATING, so the caller receives the
                                                    // result while the user sees the thank-you screen.
                                                    Intent intent = new Intent(FeedbackActivity.this, FeedbackCompleteActivity.class);
                                                    startActivity(intent);
                                                    Intent data = new Intent();
                                                    data.putExtra(EXTRA_DONE_RATING, true);
                                                    setResult(Activity.RESULT_OK, data);
                                                    finish();
                                                }

                                                @Override
                                                public void onFailure(int statusCode, String message) {
                                                    handleFailure(statusCode, message);
                                                }

                                                @Override
                                                public void onError(String message) {
                                                    dismissLoadingDialog();
                                                    Log.e(TAG, "Something went wrong when fetching the assignment, message: " + message);
                                                }
                                            });
                                }

                                @Override
                                public void onFailure(int statusCode, String message) {
                                    handleFailure(statusCode, message);
                                }

                                @Override
                                public void onError(String message) {
                                    // A transport error on submission shows the network alert,
                                    // whereas an error on the refetch dismisses the loading dialog
                                    // and only logs.
                                    showNetworkAlert();
                                }
                            }
                    );
                }
            }
        });

        addCommentButton = (Button) findViewById(R.id.addCommentButton);
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FeedbackActivity.this, FeedbackCommentsActivity.class);
                // Passes the current entry's comment so the editor opens prefilled; the edited
                // text comes back in onActivityResult under COMMENTS_RESULT.
                intent.putExtra(FeedbackCommentsActivity.EXTRA_COMMENTS, getCurrentFeedback().comment);
                startActivityForResult(intent, FeedbackCommentsActivity.COMMENTS_RESULT);
            }
        });
        setTypefaces();

        // The questions must exist before updateUI, which indexes feedbacks and would throw on an
        // empty list.
        initFeedbackQuestions();
        updateUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK reply from the comments screen is applied. It is stored on the question
        // currently shown, which is the one whose comment button was visible.
        if (requestCode == FeedbackCommentsActivity.COMMENTS_RESULT)
            if (resultCode == Activity.RESULT_OK) {
                String comment = data.getStringExtra(FeedbackCommentsActivity.EXTRA_COMMENTS);
                Feedback feedback = getCurrentFeedback();
                feedback.comment = comment;

                // Uses the same rule as updateUI: a non-empty comment switches the label to the
                // edit wording, and a null or empty one restores the add wording.
                addCommentButton.setText(feedback.comment != null && !feedback.comment.isEmpty() ? R.string.feedback_rating_button_editComment : R.string.feedback_rating_button_comment);
            }
    }

    private Feedback getCurrentFeedback() {
        return feedbacks.get(currentFeedbackIndex);
    }

    private void initFeedbackQuestions() {
        // Falls back to the application name when no provider is set.
        String carrierName = sharedApp().getProvider() != null ? sharedApp().getProvider().name : CalrolixStandardApp.getApplicationName();
        String carrierQuestion = getString(R.string.feedback_question_carrier, carrierName);
        SpannableString carrierSpannable = new SpannableString(carrierQuestion);
        // The name's position in the formatted question bounds both spans, so the string resource
        // must contain the name; otherwise indexOf returns -1 and setSpan rejects the negative
        // start.
        int index = carrierQuestion.indexOf(carrierName);
        carrierSpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.faqs_textcolor_yes)), index, index + carrierName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        Typeface boldFace = sharedApp().mQuicksandBold;
        carrierSpannable.setSpan(new CustomTypefaceSpan(boldFace), index, index + carrierName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // The carrier question takes no comment; the claims question below does.
        Feedback carrier = new Feedback(carrierSpannable, false);
        feedbacks.add(carrier);

        String claimsQuestion = getString(R.string.feedback_rating_label_claims);
        SpannableString claimsSpannable = new SpannableString(claimsQuestion);
        Feedback claims = new Feedback(claimsSpannable, true);
        feedbacks.add(claims);
    }

    private void updateUI() {
        // Everything is redrawn from the current entry, so stepping back restores that question's
        // stored score and comment label.
        Feedback feedback = feedbacks.get(currentFeedbackIndex);
        mQuestionTextView.setText(feedback.question);
        feedbackSlider.setScore(feedback.score);
        // The last index gets the done label; with two questions, index 1 shows done and index 0
        // shows next.
        nextButton.setText(currentFeedbackIndex == feedbacks.size() - 1 ? R.string.feedback_rating_button_done : R.string.feedback_rating_button_next);

        if (feedback.ableToComment) {
            addCommentButton.setText(feedback.comment != null && !feedback.comment.isEmpty() ? R.string.feedback_rating_button_editComment : R.string.feedback_rating_button_comment);
            addCommentButton.setVisibility(View.VISIBLE);
        } else {
            addCommentButton.setVisibility(View.GONE);
        }
    }

    private void setTypefaces() {
        Typeface quicksandRegular = ((CalrolixStandardApp) getApplication()).mQuicksandRegular;
        Typeface quicksandLight = ((CalrolixStandardApp) getApplication()).mQuicksandLight;
        mHeaderTitleTextView.setTypeface(quicksandRegular);
        mQuestionTextView.setTypeface(quicksandLight);
    }

    /**
     * Stores each slider change on the current question. Next becomes enabled once a real score is
     * chosen. It is disabled again for NA_SCORE only if this question had not yet been rated.
     */
    @Override
    public void scoreChanged(int score) {
        Feedback feedback = feedbacks.get(currentFeedbackIndex);
        feedback.score = score;

        // For example, while Next is disabled, moving the slider to 3 stores 3 and enables it.
        if (!nextButton.isEnabled() && feedback.score != FeedbackSlider.NA_SCORE) {
            nextButton.setEnabled(true);
        } else if (!feedback.rated && feedback.score == FeedbackSlider.NA_SCORE) {
            nextButton.setEnabled(false);
        }
        // Set after the checks, so the disable branch can fire only on a question's first change.
        // For example, 3 followed by NA_SCORE leaves Next enabled.
        feedback.rated = true;
    }

    @Override
    public void onBackPressed() {
        // Back first steps to the previous question and redraws; only from the first question does
        // it leave the screen.
        if (currentFeedbackIndex > 0) {
            currentFeedbackIndex--;
            updateUI();
        } else
            super.onBackPressed();
    }

    /**
     * Answer state for one question. A score of NA_SCORE means no score has been chosen yet.
     */
    class Feedback {

        private Spannable question;
        /**
         * Null until the comments screen returns a value; only the claims entry's comment is ever
         * submitted.
         */
        private String comment;
        private Integer score = FeedbackSlider.NA_SCORE;
        private Boolean ableToComment = false;
        /**
         * Becomes true after the first slider change for this question and is read only by
         * scoreChanged.
         */
        private Boolean rated = false;

        public Feedback(Spannable question, Boolean ableToComment) {
            this.question = question;
            this.ableToComment = ableToComment;
        }
    }
}
