/*
 * Builds a two-button alert whose texts, image and bottom-button visibility come from a preset
 * chosen by isPhone, or from setContent. The constructor fills these fields from resources and
 * setContent may overwrite them. onCreate copies them into the views, so both calls must come
 * before the dialog is first shown. In phone mode the top button records a decision read through
 * getCallHelpDecision; otherwise it calls the listener. Hiding the bottom button also blocks the
 * back key.
 */
package me.calrolix.standard2.dialogs;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.CalrolixStandardApp;

public class UtilityDialog extends Dialog {

    private ImageView mMainImageView;
    private TextView mTopText;
    private TextView mBottomText;

    private Button mOkButton;
    private Button mCancelButton;

    private UtilityDialog.OnDialogInteractionListener mListener;

    /**
     * Becomes true only when the top button is pressed in phone mode. The bottom button sets it
     * back to false.
     */
    private boolean mUserWantsToCall;
    private boolean mIsPhone;
    /**
     * When false, the bottom button is made invisible in onCreate and the back key is ignored. The
     * top button is then the only way to close the dialog.
     */
    private boolean mShowBottomButton = true;
    private Typeface mRegularQuicksand;
    private Typeface mBoldQuicksand;

    private String mTopTextContent;
    private String mBottomTextContent;
    private String mTopButtonText;
    private String mBottomButtonText;
    private int mMainImage;

    public UtilityDialog(Context context, int theme, Application application, boolean isPhone) {
        super(context, theme);

        CalrolixStandardApp app = (CalrolixStandardApp) application;
        mRegularQuicksand = app.mQuicksandRegular;
        mBoldQuicksand = app.mQuicksandBold;

        // Every preset value follows isPhone. For example, isPhone false gives the network alert
        // header, content and button texts together with the alert icon.
        mTopTextContent =   context.getString(  isPhone ?   R.string.help_phone_label_header   :
                                                            R.string.network_alert_label_header);

        mBottomTextContent = context.getString(    isPhone ?   R.string.help_phone_label_content    :
                                                                R.string.network_alert_label_content);

        mTopButtonText = context.getString( isPhone ?   R.string.help_phone_button_top      :
                                                        R.string.network_alert_button_top);

        mBottomButtonText = context.getString(  isPhone ?   R.string.help_phone_button_bottom   :
                                                            R.string.network_alert_button_bottom);

        mMainImage = isPhone ? R.drawable.phone_icon_large : R.drawable.alert_icon;

        mIsPhone = isPhone;

        setContentView(R.layout.utility_dialog);
    }

    public void setDialogListener(UtilityDialog.OnDialogInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Passing true hides the bottom button and blocks the back key; passing false allows both.
     * setContent writes the same flag, so whichever runs later wins. The back key checks the flag
     * at any time, but the button's visibility is applied only in onCreate.
     */
    public void configureBottomVisibility(boolean isCantAccept7DigitNumberDialog) {
        mShowBottomButton = !isCantAccept7DigitNumberDialog;
    }

    @Override
    public void onBackPressed() {
        if (mShowBottomButton) super.onBackPressed();
    };

    /**
     * Replaces every preset value except mIsPhone, so the top button still behaves according to
     * the constructor's flag. If called after the dialog is first created, it changes only the
     * back key handling, not the views.
     */
    public void setContent( String topTextContent,
                            String bottomTextContent,
                            String topButtonText,
                            String bottomButtonText,
                            int mainImage,
                            boolean showBottomButton){

        mTopTextContent = topTextContent;
        mBottomTextContent = bottomTextContent;
        mTopButtonText = topButtonText;
        mBottomButtonText = bottomButtonText;
        mMainImage = mainImage;
        mShowBottomButton = showBottomButton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMainImageView = (ImageView) findViewById(R.id.modalMainImage);
        mMainImageView.setImageResource(mMainImage);

        mTopText = (TextView) findViewById(R.id.phoneDialogTopText);
        mBottomText = (TextView) findViewById(R.id.phoneDialogBottomText);

        mTopText.setText(mTopTextContent);
        mBottomText.setText(mBottomTextContent);

        mOkButton = (Button) findViewById(R.id.modal_top_button);

        mOkButton.setText(mTopButtonText);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In phone mode the listener is never used. Otherwise it must have been set
                // through setDialogListener before this click.
                if (mIsPhone) {
                    mUserWantsToCall = true;
                } else {
                    mListener.topButtonPressed();
                }
                UtilityDialog.this.dismiss();
            }
        });

        mCancelButton = (Button) findViewById(R.id.modal_bottom_button);

        mCancelButton.setText(mBottomButtonText);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserWantsToCall = false;
                UtilityDialog.this.dismiss();
            }
        });

        // INVISIBLE keeps the button's space in the layout, so the top button does not move when
        // the bottom one is hidden.
        if (!mShowBottomButton) mCancelButton.setVisibility(View.INVISIBLE);

        setTypefaces();
    }

    public interface OnDialogInteractionListener {
        void topButtonPressed();
    }

    /**
     * Read after dismissal. It is false after the back key, after the bottom button, or in
     * non-phone mode.
     */
    public boolean getCallHelpDecision() { return mUserWantsToCall; }

    private void setTypefaces() {
        mTopText.setTypeface(mBoldQuicksand);
        mBottomText.setTypeface(mRegularQuicksand);
        // Unlike the confirm button in ResetAccountDialog, the top button here uses the bold face.
        mOkButton.setTypeface(mBoldQuicksand);
        mCancelButton.setTypeface(mRegularQuicksand);
    }

}
