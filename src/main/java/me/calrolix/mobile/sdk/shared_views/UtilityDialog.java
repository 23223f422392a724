/*
 * Two-button modal dialog whose texts, colors, images and fonts are pushed in through setters and
 * applied once in onCreate. The constructor sets the utility_dialog layout, and setContent and
 * setAssets fill the fields. onCreate copies those fields onto the views and wires the buttons, so
 * both setters must run before the dialog is first shown. Either button records the choice and
 * then dismisses the dialog, and getCallHelpDecision reports that choice afterwards.
 */
package me.calrolix.mobile.sdk.shared_views;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import me.calrolix.mobile.R;

public class UtilityDialog extends Dialog {


    private static final String TAG = "UtilityDialog";
    private TextView mTopText;
    private TextView mBottomText;
    private Button mOkButton;
    private Button mCancelButton;
    private ImageView mMainImageView;

    private String mTopTextContent;
    private String mBottomTextContent;
    private String mTopButtonText;
    private String mBottomButtonText;

    private int mMainImageBackgroundColor;
    private int mMainTextColor;
    private int mTopButtonTextColor;
    private int mMainImage;
    private int mTopButtonImage;
    private int mBottomButtonImage;

    private Typeface mBoldFont;
    private Typeface mRegularFont;
    private boolean mUserWantsToCall;
    /**
     * Defaults to true, so the bottom button shows unless setContent passes false.
     */
    private boolean mShowBottomButton = true;

    public UtilityDialog(Context context, int theme, Application application) {
        super(context, theme);
        // Setting the layout here means onCreate can find its views without setting content again.
        this.setContentView(R.layout.utility_dialog);
    }

    public void setContent(String topText, String bottomText, String topButtonText,
                           String bottomButtonText, int imageResourceId, boolean showBottomButton) {
        mTopTextContent = topText;
        mBottomTextContent = bottomText;
        mTopButtonText = topButtonText;
        mBottomButtonText = bottomButtonText;
        // Both setContent and setAssets write mMainImage, so whichever runs later decides the
        // image shown.
        mMainImage = imageResourceId;
        mShowBottomButton = showBottomButton;
    }

    public void setAssets(String backgroundColor, String textColor, String topButtonTextColor,
                          int imageResId, int topButtonImage, int bottomButtonImage, Typeface boldFont, Typeface regularFont) {

        // Color.parseColor throws IllegalArgumentException for an unrecognized string, such as one
        // that is neither a "#RRGGBB" or "#AARRGGBB" form nor a known color name.
        mMainImageBackgroundColor = Color.parseColor(backgroundColor);
        mMainTextColor = Color.parseColor(textColor);
        mTopButtonTextColor = Color.parseColor(topButtonTextColor);
        mMainImage = imageResId;
        mTopButtonImage = topButtonImage;
        mBottomButtonImage = bottomButtonImage;
        mBoldFont = boldFont;
        mRegularFont = regularFont;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs once, when the dialog is first created or shown, so setter calls made after that do
        // not reach the views already configured here.
        super.onCreate(savedInstanceState);

        // ImageView
        mMainImageView = (ImageView) findViewById(R.id.modalMainImage);
        mMainImageView.setBackgroundColor(mMainImageBackgroundColor);
        mMainImageView.setImageResource(mMainImage);

        // Texts
        mTopText = (TextView) findViewById(R.id.phoneDialogTopText);
        mBottomText = (TextView) findViewById(R.id.phoneDialogBottomText);

        mTopText.setTextColor(mMainTextColor);
        mBottomText.setTextColor(mMainTextColor);
        mTopText.setText(mTopTextContent);
        mBottomText.setText(mBottomTextContent);

        // Primary Button
        mOkButton = (Button) findViewById(R.id.modal_top_button);
        mOkButton.setBackground(getContext().getResources().getDrawable(mTopButtonImage));

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The choice is stored before dismiss, so a dismiss listener that reads
                // getCallHelpDecision already sees it.
                mUserWantsToCall = true;
                dismiss();
            }
        });

        mOkButton.setText(mTopButtonText);
        mOkButton.setTextColor(mTopButtonTextColor);

        // Secondary Button
        mCancelButton = (Button) findViewById(R.id.modal_bottom_button);
        mCancelButton.setBackground(getContext().getResources().getDrawable(mBottomButtonImage));

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUserWantsToCall = false;
                dismiss();
            }
        });
        mCancelButton.setText(mBottomButtonText);

        if(!mShowBottomButton) {
            // Alpha 0 hides the button visually but leaves it in the layout and still tappable, so
            // a tap on that spot still records false and dismisses.
            mCancelButton.setAlpha(0f);
        }
        setTypefaces();
    }

    private void setTypefaces() {

        mTopText.setTypeface(mBoldFont);
        mBottomText.setTypeface(mRegularFont);
        mOkButton.setTypeface(mBoldFont);
        mCancelButton.setTypeface(mBoldFont);
    }

    /**
     * False until the top button is tapped, and set back to false only by the bottom button;
     * dismissing by back or by an outside tap leaves the previous value in place.
     */
    public boolean getCallHelpDecision() {

        return mUserWantsToCall;
    }
}
