/*
 * Edits one comment and hands it back to the caller as EXTRA_COMMENTS with RESULT_OK. The incoming
 * comment is kept in mComments and prefills the field. Save returns the field text, while Cancel
 * returns the original mComments. When the field holds different non-empty text, Cancel first
 * shows a discard dialog, whose top button also returns the original. Save stays enabled only
 * while the field is non-empty, and mComments is saved and restored across recreation so Cancel
 * still returns the original.
 */
package me.calrolix.standard2.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import me.calrolix.standard2.R;
import me.calrolix.standard2.dialogs.UtilityDialog;
import me.calrolix.standard2.utilities.AbstractCompatActivity;

public class FeedbackCommentsActivity extends AbstractCompatActivity {

    public static final String EXTRA_COMMENTS = "EXTRA_COMMENTS";
    /**
     * Request code that FeedbackActivity passes to startActivityForResult and matches in
     * onActivityResult.
     */
    public static final int COMMENTS_RESULT = 1989;

    private TextView mTitleTextView;
    private EditText mCommentsEditText;
    private Button mCancelButton;
    private Button mSaveButton;

    /**
     * The caller's original comment; stays null when no extra was passed.
     */
    private String mComments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback_comments);

        if (getIntent().hasExtra(EXTRA_COMMENTS)) {
            mComments = getIntent().getStringExtra(EXTRA_COMMENTS);
        }

        mTitleTextView = (TextView) findViewById(R.id.headerTitleLabel);
        mCancelButton = (Button) findViewById(R.id.cancelButton);
        mSaveButton = (Button) findViewById(R.id.saveButton);
        // Initial state follows the same non-empty rule the text watcher applies afterwards.
        mSaveButton.setEnabled(mComments != null && !mComments.isEmpty());

        mCommentsEditText = (EditText) findViewById(R.id.commentEditText);
        mCommentsEditText.setText(mComments);
        // Places the cursor after the prefilled text.
        mCommentsEditText.setSelection(mCommentsEditText.getText().length());

        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String newText = mCommentsEditText.getText().toString();
                // For example, original "ok" and field "ok fine" trigger the warning, while an
                // unchanged or cleared field returns the original at once.
                if (!newText.isEmpty() && !newText.equals(mComments)) {
                    showDiscardEditsWarning();
                } else {
                    finishWithResult(mComments);
                }
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finishWithResult(mCommentsEditText.getText().toString());
            }
        });

        mCommentsEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Save is enabled only while the field holds at least one character, so Save never
                // returns an empty string.
                mSaveButton.setEnabled(s.length() > 0);
            }
        });

        setTypefaces();
    }

    /**
     * Cancel, Save and the dialog's top button all finish here with RESULT_OK, so the caller
     * overwrites its stored comment with this value, which may be null.
     */
    private void finishWithResult(String comments) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_COMMENTS, comments);
        setResult(Activity.RESULT_OK, intent);
        FeedbackCommentsActivity.this.finish();
    }

    private void showDiscardEditsWarning() {
        UtilityDialog dialog = new UtilityDialog(
                FeedbackCommentsActivity.this,
                R.style.OverlayDialogStyle,
                getApplication(),
                false);

        dialog.setContent(getString(R.string.discard_alert_label_header),
                getString(R.string.discard_alert_label_content),
                getString(R.string.discard_alert_button_top),
                getString(R.string.discard_alert_button_bottom),
                R.drawable.alert_icon,
                true);

        // topButtonPressed below receives the dialog's top button press.
        dialog.setDialogListener(this);
        dialog.show();
    }

    @Override
    public void topButtonPressed() {
        // Discard confirmed: the edits are dropped and the original comment is returned.
        finishWithResult(mComments);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the original comment so Cancel after recreation still returns what the caller
        // passed in.
        mComments = savedInstanceState.getString(EXTRA_COMMENTS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_COMMENTS, mComments);
    }

    private void setTypefaces() {
        Typeface boldTypeface = sharedApp().mQuicksandBold;
        Typeface regularTypeface = sharedApp().mQuicksandRegular;

        mTitleTextView.setTypeface(regularTypeface);
        mCancelButton.setTypeface(regularTypeface);
        mCommentsEditText.setTypeface(regularTypeface);
        mSaveButton.setTypeface(boldTypeface);
    }

}
