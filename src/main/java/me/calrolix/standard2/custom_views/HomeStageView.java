/*
 * Holds the image, title and description of one home stage entry, built from a layout and exposed
 * through public fields for callers to fill in. The constructors run init, which inflates the
 * layout, looks up the three child views and then sets their typefaces.
 */
package me.calrolix.standard2.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.CalrolixStandardApp;

public class HomeStageView extends RelativeLayout {

    View rootView;
    public ImageView mStageImage;
    public TextView mStageTitle;
    public TextView mStageDescription;

    public HomeStageView(Context context) {
        super(context);
        init(context);
    }

    public HomeStageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflating must come first; the findViewById calls below search the views it adds.
        rootView = inflate(context, R.layout.home_stage_view, this);
        mStageImage = (ImageView) findViewById(R.id.homeStageImage);
        mStageTitle = (TextView) findViewById(R.id.homeStageTitle);
        mStageDescription = (TextView) findViewById(R.id.homeStageDescription);

        setTypefaces();
    }

    private void setTypefaces() {
        // The application object must be a CalrolixStandardApp, or this cast throws.
        Typeface quicksandBold = ((CalrolixStandardApp) getContext().getApplicationContext()).mQuicksandBold;
        Typeface quicksandRegular = ((CalrolixStandardApp) getContext().getApplicationContext()).mQuicksandRegular;
        // Title in bold and description in regular; the image is left untouched.
        mStageTitle.setTypeface(quicksandBold);
        mStageDescription.setTypeface(quicksandRegular);
    }
}
