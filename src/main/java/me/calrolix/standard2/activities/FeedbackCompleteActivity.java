/*
 * Shows a thank-you screen after feedback has been submitted. The home and view-estimate buttons
 * both just finish the activity, returning to whatever screen lies beneath. The phone button opens
 * the phone modal for the feedback flow. Typefaces are applied once all views have been looked up.
 */
package me.calrolix.standard2.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.AbstractCompatActivity;
import me.calrolix.standard2.utilities.UserFlow;

public class FeedbackCompleteActivity extends AbstractCompatActivity {

    private ImageButton mHomeButton;
    private TextView mTitleTextView;
    private ImageButton mPhoneButton;
    private TextView mThankYouTextView;
    private TextView mAppreciateTextView;
    private TextView mMessageTextView;
    private TextView mAllDoneTextView;
    private Button mViewEstimateButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback_complete);

        mHomeButton = (ImageButton)findViewById(R.id.homeButton);
        mTitleTextView = (TextView)findViewById(R.id.headerTitleLabel);
        mPhoneButton = (ImageButton)findViewById(R.id.phoneButton);

        mThankYouTextView = (TextView)findViewById(R.id.thankYouTextView);
        mAppreciateTextView = (TextView)findViewById(R.id.appreciateTextView);
        mMessageTextView = (TextView)findViewById(R.id.messageTextView);
        mAllDoneTextView = (TextView)findViewById(R.id.allDoneTextView);
        mViewEstimateButton = (Button)findViewById(R.id.viewMyEstimateButton);

        // Must run after the findViewById calls above, since setTypefaces dereferences those
        // fields.
        setTypefaces();

        mHomeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mPhoneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPhoneModal(UserFlow.FEEDBACK, false);
            }
        });

        mViewEstimateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Does the same as the home button: finishing returns to the screen beneath, and
                // nothing here opens an estimate directly.
                finish();
            }
        });
    }

    private void setTypefaces() {
        Typeface boldTypeface = sharedApp().mQuicksandBold;
        Typeface regularTypeface = sharedApp().mQuicksandRegular;

        mTitleTextView.setTypeface(regularTypeface);
        mThankYouTextView.setTypeface(regularTypeface);
        mAppreciateTextView.setTypeface(regularTypeface);
        // The message line and the view-estimate button use bold, and the other text uses the
        // regular face.
        mMessageTextView.setTypeface(boldTypeface);
        mAllDoneTextView.setTypeface(regularTypeface);
        mViewEstimateButton.setTypeface(boldTypeface);
    }

}
