/*
 * Confirms an account reset. The phone number given to the constructor is stored raw and formatted
 * only when the views are built. Each of the two buttons records a boolean decision and then
 * dismisses. Typefaces are captured in the constructor and applied once all views have been found
 * in onCreate.
 */
package me.calrolix.standard2.dialogs;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.SnapCallbacks;
import me.calrolix.standard2.utilities.CalrolixStandardApp;

/**
 * Asks the user to confirm an account reset for the given phone number, and the choice is read
 * through getUserDecision after dismissal. The application is cast to CalrolixStandardApp for the
 * shared typefaces.
 */
public class ResetAccountDialog extends Dialog {

    private static final String TAG = "ResetAccountDialog";

    private TextView mContentTopText;
    private TextView mContentBottomText;
    private TextView mPhoneText;

    private Button mOKButton;
    private Button mCancelButton;

    private String mPhoneNumber;
    private Typeface mRegularQuicksand;
    private Typeface mBoldQuicksand;

    /**
     * Starts as false, so closing the dialog without pressing either button reads as a refusal.
     */
    private boolean mUserDecision;

    public ResetAccountDialog(Context context, int theme, String phoneNumber, Application application) {
        super(context, theme);
        setContentView(R.layout.reset_account_dialog);

        // A non-CalrolixStandardApp application fails this cast with a ClassCastException. The two
        // typefaces are read once and kept for setTypefaces.
        CalrolixStandardApp app = (CalrolixStandardApp) application;
        mRegularQuicksand = app.mQuicksandRegular;
        mBoldQuicksand = app.mQuicksandBold;

        mPhoneNumber = phoneNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContentTopText = (TextView) findViewById(R.id.resetModalTopDialogText);
        mPhoneText = (TextView) findViewById(R.id.resetModalPhoneText);
        mContentBottomText = (TextView) findViewById(R.id.resetModalBottomText);

        mPhoneText.setText(SnapCallbacks.formatToPhone(mPhoneNumber));

        mOKButton = (Button) findViewById(R.id.resetModalOKButton);
        mOKButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // The decision is stored before dismissing, so it is already in place when the
                // dialog closes.
                mUserDecision = true;
                ResetAccountDialog.this.dismiss();
            }
        });

        mCancelButton = (Button) findViewById(R.id.resetModalCancelButton);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                mUserDecision = false;
                ResetAccountDialog.this.dismiss();
            }
        });

        // This must follow the findViewById calls above, because setTypefaces uses all five view
        // fields.
        setTypefaces();
    }

    private void setTypefaces() {
        // Only the top text is bold; every other view uses the regular face.
        mContentTopText.setTypeface(mBoldQuicksand);
        mContentBottomText.setTypeface(mRegularQuicksand);
        mPhoneText.setTypeface(mRegularQuicksand);
        mOKButton.setTypeface(mRegularQuicksand);
        mCancelButton.setTypeface(mRegularQuicksand);
    }

    public boolean getUserDecision() { return mUserDecision; }
}
