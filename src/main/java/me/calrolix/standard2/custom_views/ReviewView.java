/*
 * Shows a photo set's name and count above a grid of its photos, built from a layout, with public
 * fields for callers to fill the labels and give the grid an adapter. init inflates the layout,
 * looks up the three views and sets both labels in bold.
 */
package me.calrolix.standard2.custom_views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.CalrolixStandardApp;

public class ReviewView extends RelativeLayout {

    View rootView;
    public TextView mPhotoSetName;
    public TextView mPhotoSetCount;
    public GridView mReviewPhotoGridView;

    public ReviewView(Context context) {
        super(context);
        init(context);
    }

    public ReviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflates into this view; rootView is this view, because it is passed as the parent.
        rootView = inflate(context, R.layout.review_view, this);
        mPhotoSetName = (TextView) findViewById(R.id.reviewPhotoSetLabel);
        mPhotoSetCount = (TextView) findViewById(R.id.reviewPhotoSetCount);
        
        // Only looked up here; the grid stays empty until a caller sets an adapter on it.
        mReviewPhotoGridView = (GridView) findViewById(R.id.reviewGridView);
        setTypefaces();
    }
    
    private void setTypefaces()
    {
    	// Only the bold face is used here, and the application object must be a
    	// CalrolixStandardApp.
    	Typeface quicksandBold = ((CalrolixStandardApp) getContext().getApplicationContext()).mQuicksandBold;
        mPhotoSetName.setTypeface(quicksandBold);
        mPhotoSetCount.setTypeface(quicksandBold);
    }
}
