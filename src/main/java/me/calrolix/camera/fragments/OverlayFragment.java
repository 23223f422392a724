/*
 * Shows one camera overlay's help content: a title, a description and an image loaded by Glide
 * from the overlay's URL. The overlay, two typefaces and a text color come in through newInstance,
 * and setCameraOverlay can swap the overlay later. onViewCreated binds the views, styles them and
 * fills them. invalidateLayout rewrites the ConstraintLayout params in code, so that one inflated
 * layout can place the image above the description in portrait or beside it in landscape. Only the
 * overlay and the text color are written to the saved-state bundle.
 */
package me.calrolix.camera.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import me.calrolix.camera.R;
import me.calrolix.camera.models.Overlay;

public class OverlayFragment extends Fragment {
    /**
     * Source of the title, description and image URL; set by newInstance or setCameraOverlay and
     * read back from the bundle in onCreate.
     */
    private Overlay mCameraOverlay;

    private ImageView mOverlayImageView;

    private TextView mTitleLabel;
    private TextView mDescriptionLabel;

    private Typeface mHeavyTypeface;
    private Typeface mRegularTypeface;
    /**
     * Parsed with Color.parseColor for both labels, so it must be in a form that method accepts,
     * such as "#RRGGBB".
     */
    private String mTextColor;

    /**
     * Bundle keys used by onSaveInstanceState and read back by onCreate.
     */
    private static final String SAVED_OVERLAY = "OVERLAY_FRAGMENT_OVERLAY";
    private static final String SAVED_TEXT_COLOR = "OVERLAY_FRAGMENT_TEXT_COLOR";

    public OverlayFragment() {

    }

    /**
     * Values go straight into fields, not into an arguments bundle, so after recreation only what
     * onSaveInstanceState stored comes back.
     */
    public static OverlayFragment newInstance(Overlay cameraOverlay, Typeface heavyTypeface, Typeface regularTypeface, String textColor) {
        OverlayFragment fragment = new OverlayFragment();
        fragment.mCameraOverlay = cameraOverlay;
        fragment.mHeavyTypeface = heavyTypeface;
        fragment.mRegularTypeface = regularTypeface;
        fragment.mTextColor = textColor;
        return fragment;
    }

    /**
     * Safe to call before the view exists: each view is updated only if it is already bound, and
     * otherwise onViewCreated later reads the new mCameraOverlay.
     */
    public void setCameraOverlay(Overlay cameraOverlay) {
        mCameraOverlay = cameraOverlay;
        if (mTitleLabel != null)
            mTitleLabel.setText(mCameraOverlay.mTitle);
        if (mDescriptionLabel != null)
            mDescriptionLabel.setText(mCameraOverlay.mDescription);
        setOverlayImage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreates gets its overlay and text color back from here; the
        // typefaces are not kept, so the labels then use the default ones.
        if (savedInstanceState != null) {
            mCameraOverlay = savedInstanceState.getParcelable(SAVED_OVERLAY);
            mTextColor = savedInstanceState.getString(SAVED_TEXT_COLOR);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVED_OVERLAY, mCameraOverlay);
        outState.putString(SAVED_TEXT_COLOR, mTextColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.overlay_help_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitleLabel = view.findViewById(R.id.overlayTitleText);
        mTitleLabel.setTypeface(mHeavyTypeface);
        mTitleLabel.setTextColor(Color.parseColor(mTextColor));

        mDescriptionLabel = view.findViewById(R.id.overlayMainText);
        mDescriptionLabel.setTypeface(mRegularTypeface);
        mDescriptionLabel.setTextColor(Color.parseColor(mTextColor));

        mOverlayImageView = view.findViewById(R.id.overlayImage);

        // Texts are set here as well as in setCameraOverlay, because an overlay given before the
        // view existed was only stored.
        mTitleLabel.setText(mCameraOverlay.mTitle);
        mDescriptionLabel.setText(mCameraOverlay.mDescription);
        // Only landscape needs rearranging at creation; in portrait the constraints of the
        // inflated layout are used unchanged.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            invalidateLayout(orientation);
        }
            // Runs in both orientations; it does nothing when the URL is null or empty.
            setOverlayImage();
    }

    /**
     * Called only when the hosting activity handles configuration changes itself; rebuilding the
     * constraints for the new orientation moves the views without re-inflating them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        invalidateLayout(newConfig.orientation);
    }

    /**
     * Rounds to the nearest pixel; for example, 9dp at density 1.5 gives 9 * 1.5 + 0.5 = 14.
     */
    private int convertDPToPixels(int dp){
        Resources r = getContext().getResources();
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Each branch sets its own constraints and resets those of the other branch to -1 (unset), so
     * repeated switches never leave both sets active at once.
     */
    private void invalidateLayout(int orientation) {
        ConstraintLayout.LayoutParams titleLabelLayoutParams = (ConstraintLayout.LayoutParams)mTitleLabel.getLayoutParams();
        ConstraintLayout.LayoutParams overlayImageLayoutParams = (ConstraintLayout.LayoutParams)mOverlayImageView.getLayoutParams();
        ConstraintLayout.LayoutParams descriptionLabelLayoutParams = (ConstraintLayout.LayoutParams)mDescriptionLabel.getLayoutParams();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleLabelLayoutParams.leftMargin = convertDPToPixels(38);
            titleLabelLayoutParams.rightMargin = convertDPToPixels(9);

            // Landscape: the image sits at the bottom left of the parent and its width follows its
            // height at 793:595.
            overlayImageLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            overlayImageLayoutParams.dimensionRatio = "w,793:595";
            overlayImageLayoutParams.bottomMargin = convertDPToPixels(38);
            overlayImageLayoutParams.leftMargin = overlayImageLayoutParams.bottomMargin;
            // Multiplying before dividing avoids integer truncation; a measured height of 1080
            // gives 150 * 1080 / 375 = 432 pixels.
            overlayImageLayoutParams.height = 150*getView().getMeasuredHeight()/375;
            // Before the first layout pass the view measures 0, as when this is called from
            // onViewCreated, so a fixed 200dp is used instead.
            if (overlayImageLayoutParams.height == 0)
                overlayImageLayoutParams.height = convertDPToPixels(200);
            overlayImageLayoutParams.rightToRight = -1;
            overlayImageLayoutParams.topToBottom = -1;
            overlayImageLayoutParams.topMargin = -1;

            // The description goes to the right of the image and lines up with the image's top,
            // instead of sitting below it.
            descriptionLabelLayoutParams.leftToRight = R.id.overlayImage;
            descriptionLabelLayoutParams.topToTop = R.id.overlayImage;
            descriptionLabelLayoutParams.leftMargin = convertDPToPixels(8);
            descriptionLabelLayoutParams.leftToLeft = -1;
            descriptionLabelLayoutParams.topToBottom = -1;
            descriptionLabelLayoutParams.topMargin = -1;

        }
        else {
            titleLabelLayoutParams.leftMargin = titleLabelLayoutParams.rightMargin = convertDPToPixels(38);

            // Portrait: the image sits below the title and spans to the parent's right edge, with
            // its height derived from its width at 334:251.
            overlayImageLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
            overlayImageLayoutParams.topToBottom = R.id.overlayTitleText;
            overlayImageLayoutParams.dimensionRatio = "h,334:251";
            overlayImageLayoutParams.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
            overlayImageLayoutParams.topMargin = convertDPToPixels(14);
            overlayImageLayoutParams.leftMargin = convertDPToPixels(20);
            overlayImageLayoutParams.rightMargin = overlayImageLayoutParams.leftMargin;
            overlayImageLayoutParams.rightToLeft = -1;
            overlayImageLayoutParams.bottomToBottom = -1;
            overlayImageLayoutParams.bottomMargin = -1;

            // The description returns below the image, left-aligned with the title.
            descriptionLabelLayoutParams.leftToLeft = R.id.overlayTitleText;
            descriptionLabelLayoutParams.topToBottom = R.id.overlayImage;
            descriptionLabelLayoutParams.topMargin = convertDPToPixels(9);
            descriptionLabelLayoutParams.topToTop = -1;
            descriptionLabelLayoutParams.leftToRight = -1;
            descriptionLabelLayoutParams.leftMargin = -1;
        }

        // Setting the params back applies the changed constraints and margins on the next layout.
        mTitleLabel.setLayoutParams(titleLabelLayoutParams);
        mOverlayImageView.setLayoutParams(overlayImageLayoutParams);
        mDescriptionLabel.setLayoutParams(descriptionLabelLayoutParams);
    }

    /**
     * Skipped when the view is not bound yet, as when setCameraOverlay runs before onViewCreated,
     * or when there is no URL; onViewCreated calls this again later.
     */
    private void setOverlayImage() {
        if (mOverlayImageView == null || mCameraOverlay.mImageUrl == null || mCameraOverlay.mImageUrl.isEmpty())
            return;
        Glide.with(getContext()).load(mCameraOverlay.mImageUrl)
                .into(mOverlayImageView);
    }
}
