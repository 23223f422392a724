/*
 * Drives the camera control bar: a shutter button tinted from a color resource, a flash toggle, a
 * help button, and an overlay OK button that replaces the bar while overlay mode is on. Button
 * clicks go to the host activity through OnFragmentInteractionListener. A shutter press disables
 * the controls, and configureUI(false) re-enables them, including after the overlay OK press.
 * invalidateLayout lays the bar out horizontally in portrait and vertically in landscape, and runs
 * from onViewCreated and onConfigurationChanged. In additional photo mode the help button becomes
 * a smaller "Done" button. Settings come from newInstance and are kept across re-creation through
 * the saved-instance-state bundle.
 */
package me.calrolix.camera.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import me.calrolix.camera.R;

public class CameraShutterFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    private Button mShutterButton;
    private Button mHelpButton;
    private TextView mHelpButtonLabel;
    /**
     * Its checked state and background are kept in step with mFlashEnabled by setFlash.
     */
    private ToggleButton mFlashButton;
    private Button mOverlayBottomButton;
    private int mShutterImage;
    private int mHelpImage;
    private String mDoneButtonTextColor;
    /**
     * Remembered so that onViewCreated can re-apply it to a newly inflated toggle through
     * setFlash.
     */
    private boolean mFlashEnabled;

    /**
     * A color resource id, resolved with ContextCompat.getColor, not a packed color value.
     */
    private int colorResource;

    // The Done button has a width and height of 35x35 dp
    // when in additional photo mode
    private final int mAdditionalDoneButtonWidth = 35;
    /**
     * Sizes in dp, converted to pixels with the display density in onViewCreated.
     */
    private final int mAdditionalDoneButtonHeight = 35;

    /**
     * Bundle keys under which onSaveInstanceState stores the settings and onViewCreated reads them
     * back.
     */
    private final String CAMERA_SHUTTER_IMAGE = "CAMERA_SHUTTER_IMAGE";
    private final String CAMERA_ADDITIONAL_PHOTOS = "CAMERA_ADDITIONAL_PHOTOS";
    private final String CAMERA_ADDITIONAL_HELP_IMAGE = "CAMERA_ADDITIONAL_HELP_IMAGE";
    private final String CAMERA_DONE_TEXT_COLOR = "CAMERA_DONE_TEXT_COLOR";
    private final String CAMERA_SHUTTER_OVERLAY_MODE = "CAMERA_SHUTTER_OVERLAY_MODE";
    private final String CAMERA_SHUTTER_COLOR = "CAMERA_SHUTTER_COLOR";
    /**
     * Also written by configureUI, so a call made before the view exists still takes effect when
     * onViewCreated calls configureUI(mOverlayMode).
     */
    private boolean mOverlayMode = false;

    private boolean mAdditionalPhotoMode;
    /**
     * Null until onViewCreated runs; invalidateLayout checks it to tell whether the views exist
     * yet.
     */
    private LinearLayout mShutterLayout;

    /**
     * A lazy way of instantiating a CameraShutterFragment with resources provided.
     */
    public static CameraShutterFragment newInstance(int shutterImage, int shutterColor, int helpImage, String doneTextColor, boolean additionalPhotoMode) {
        CameraShutterFragment fragment = new CameraShutterFragment();
        // The settings go straight into fields, not into the arguments bundle, so after
        // re-creation they come back only through the saved-instance-state keys.
        fragment.mShutterImage = shutterImage;
        fragment.mHelpImage = helpImage;
        fragment.mDoneButtonTextColor = doneTextColor;
        fragment.mAdditionalPhotoMode = additionalPhotoMode;
        fragment.colorResource = shutterColor;

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_camera_shutter, container, false);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof  OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Configuration configuration = getResources().getConfiguration();
        int orientation = configuration.orientation;

        // A re-created fragment starts with default field values, so the saved values are restored
        // before any view below reads them.
        if (savedInstanceState != null) {
            mShutterImage = savedInstanceState.getInt(CAMERA_SHUTTER_IMAGE);
            mAdditionalPhotoMode = savedInstanceState.getBoolean(CAMERA_ADDITIONAL_PHOTOS);
            mHelpImage = savedInstanceState.getInt(CAMERA_ADDITIONAL_HELP_IMAGE);
            mDoneButtonTextColor = savedInstanceState.getString(CAMERA_DONE_TEXT_COLOR);
            mOverlayMode = savedInstanceState.getBoolean(CAMERA_SHUTTER_OVERLAY_MODE);
            colorResource = savedInstanceState.getInt(CAMERA_SHUTTER_COLOR);
        }

        mOverlayBottomButton = (Button) view.findViewById(R.id.overlayBottomButton);
        mOverlayBottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onOverlayOkButtonPressed();
                // Leaves overlay mode, which shows the shutter bar again and re-enables its
                // controls.
                configureUI(false);
            }
        });

        mShutterLayout = (LinearLayout) view.findViewById(R.id.shutterContainerLayout);

        mShutterButton = (Button) view.findViewById(R.id.shutterButton);
        // The button background must be a layer list holding a GradientDrawable layer with the id
        // shutterButtonShape; otherwise these casts throw ClassCastException.
        LayerDrawable d = (LayerDrawable) mShutterButton.getBackground().getCurrent();
        GradientDrawable shutterShape = (GradientDrawable) d.findDrawableByLayerId(R.id.shutterButtonShape);

        int currentColor = ContextCompat.getColor(getContext(), colorResource);

        // Tints only the shape layer, so the other layers of the shutter background keep their own
        // colors.
        shutterShape.setColor(currentColor);
        mShutterButton.setBackground(d);
        mShutterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onShutterPressed();
                // Disables the controls until configureUI(false) or enableControls(true) turns
                // them back on.
                enableControls(false);
            }
        });

        mFlashButton = (ToggleButton) view.findViewById(R.id.flashToggleButton);
        mFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isChecked already reflects the new state when the click handler runs, so the
                // listener receives the state after the toggle.
                mListener.onFlashPressed(mFlashButton.isChecked());
            }
        });
        // Needs mFlashButton to exist, which is why it runs only after the toggle is looked up.
        setFlash(mFlashEnabled);

        invalidateLayout(orientation);

        // The help button label should be hidden when in additional photo mode
        int labelVisibility = mAdditionalPhotoMode ? View.GONE : View.VISIBLE;
        mHelpButtonLabel = (TextView) view.findViewById(R.id.help_button_label);
        mHelpButtonLabel.setVisibility(labelVisibility);

        mHelpButton = (Button) view.findViewById(R.id.cameraHelpButton);
        if (mAdditionalPhotoMode) {
            // Shrink the help button when displaying it as a "Done" button
            ViewGroup.LayoutParams buttonLayoutParams = mHelpButton.getLayoutParams();
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

            // Convert dp to pixels
            int pixelWidth = (int) (mAdditionalDoneButtonWidth * metrics.density + 0.5f);
            // Rounds to the nearest pixel. For example, 35 dp at density 2.0 gives 35 × 2.0 + 0.5
            // = 70.5, which is truncated to 70; at density 1.5 it gives 53.
            int pixelHeight = (int) (mAdditionalDoneButtonHeight * metrics.density + 0.5f);

            buttonLayoutParams.width = pixelWidth;
            buttonLayoutParams.height = pixelHeight;
            mHelpButton.setLayoutParams(buttonLayoutParams);

            LinearLayout.LayoutParams shutterParams = (LinearLayout.LayoutParams) mShutterButton.getLayoutParams();
            // With the help button shrunk, the shutter is centered on the cross axis of the bar.
            shutterParams.gravity = Gravity.CENTER;
            mShutterButton.setLayoutParams(shutterParams);
        }

        if (!mAdditionalPhotoMode) {
            mHelpButton.setBackground(getResources().getDrawable(mHelpImage));
        } else {
            mHelpButton.setText("Done");
            // mDoneButtonTextColor must be in a form Color.parseColor accepts, such as "#FFFFFF",
            // when additional photo mode is on.
            mHelpButton.setTextColor(Color.parseColor(mDoneButtonTextColor));
        }

        if (mHelpButton != null) {
            mHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the mode so the host can tell a help press from a "Done" press.
                    mListener.onHelpPressed(mAdditionalPhotoMode);
                }
            });
        }

        // Runs last, so that overlay mode hides the bar that was just built; otherwise it
        // re-enables the controls.
        configureUI(mOverlayMode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CAMERA_SHUTTER_IMAGE, mShutterImage);
        outState.putBoolean(CAMERA_ADDITIONAL_PHOTOS, mAdditionalPhotoMode);
        outState.putInt(CAMERA_ADDITIONAL_HELP_IMAGE, mHelpImage);
        outState.putString(CAMERA_DONE_TEXT_COLOR, mDoneButtonTextColor);
        outState.putBoolean(CAMERA_SHUTTER_OVERLAY_MODE, mOverlayMode);
        outState.putInt(CAMERA_SHUTTER_COLOR, colorResource);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-lays out the existing views for the new orientation without inflating them again.
        invalidateLayout(newConfig.orientation);
    }

    /**
     * Interface that the hosting activity must implement so that notifications can be fired back.
     */
    public interface OnFragmentInteractionListener {
        void onShutterPressed();
        void onHelpPressed(boolean isAdditionalPhoto);
        void onFlashPressed(boolean isOn);
        void onOverlayOkButtonPressed();
    }

    /**
     * Requires the views from onViewCreated; the overlay button is not affected.
     */
    public void enableControls(boolean enable) {
        mShutterButton.setEnabled(enable);
        mHelpButton.setEnabled(enable);
        mFlashButton.setEnabled(enable);
    }

    /**
     * Sets the layout to vertical or horizontal;
     * @param orientation the display orientation
     */
    private void invalidateLayout(int orientation) {
        // Does nothing before onViewCreated, when the views do not exist yet.
        if (mShutterLayout != null) {
            LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) mShutterButton.getLayoutParams();
            FrameLayout.LayoutParams overlayParams = (FrameLayout.LayoutParams) mOverlayBottomButton.getLayoutParams();
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

            // The existing bottom margin is carried over, so only the side and top margins change
            // with the orientation.
            int bottomButtonMargin = overlayParams.bottomMargin;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                /*
                 * Landscape
                 */

                mShutterLayout.setOrientation(LinearLayout.VERTICAL);

                // Add margin to shutter and help buttons
                // to center in layout
                int topMargin = (int) (20 * metrics.density + 0.5f);
                int bottomMargin = topMargin;

                // In the vertical landscape bar the shutter gets 20 dp above and below; at density
                // 3.0 that is 20 × 3.0 + 0.5 = 60.5, truncated to 60 px.
                buttonParams.setMargins(0, topMargin, 0, bottomMargin);

                // Add margin to overlay button
                int horizontalMargin = (int) (10 * metrics.density + 0.5f);

                // The overlay button gets 10 dp side margins in landscape, for example 20 px at
                // density 2.0.
                overlayParams.setMargins(
                        horizontalMargin,
                        0,
                        horizontalMargin,
                        bottomButtonMargin
                );

            } else {
                /*
                 * Portrait
                 */

                mShutterLayout.setOrientation(LinearLayout.HORIZONTAL);

                // Add margin to shutter and help buttons
                // to center in layout
                int topandBottomMargin = (int) (50 * metrics.density + 0.5f);
                int leftAndRightMargin = topandBottomMargin;

                // In the horizontal portrait bar the shutter gets 50 dp on each side, for example
                // 100 px at density 2.0.
                buttonParams.setMargins(
                        leftAndRightMargin,
                        0,
                        leftAndRightMargin,
                        0
                );

                // Add margin to overlay button
                int horizontalMargin = (int) (38 * metrics.density + 0.5f);

                // The overlay button gets 38 dp side margins in portrait; at density 2.0 that is
                // 76.5, truncated to 76 px.
                overlayParams.setMargins(
                        horizontalMargin,
                        0,
                        horizontalMargin,
                        bottomButtonMargin
                );

            }

            // The margin changes were made on the existing LayoutParams objects, and these calls
            // ask both views to redraw.
            mShutterLayout.invalidate();
            mOverlayBottomButton.invalidate();
        }
    }

    /**
     * Switches between overlay mode, where only the OK button shows, and normal mode, where the
     * shutter bar shows with its controls enabled. The bar is made INVISIBLE, not GONE, so it
     * keeps its space while hidden.
     */
    public void configureUI(boolean overlayMode) {
        mOverlayMode = overlayMode;
        // Before the view exists only the flag is stored, and onViewCreated applies it later.
        if (mOverlayBottomButton != null) {
            if (overlayMode) {
                mOverlayBottomButton.setVisibility(View.VISIBLE);
                mShutterLayout.setVisibility(View.INVISIBLE);
            } else {
                mOverlayBottomButton.setVisibility(View.INVISIBLE);
                mShutterLayout.setVisibility(View.VISIBLE);
                enableControls(true);
            }
        }
    }

    /**
     * Requires mFlashButton from onViewCreated. It sets the on or off icon and the checked state
     * together, so the icon and the value sent to onFlashPressed agree.
     */
    public void setFlash(boolean enabled) {
        Drawable flashOnDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.flash_on, null);
        Drawable flashOffDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.flash_off, null);

        mFlashEnabled = enabled;
        if (mFlashEnabled) {
            mFlashButton.setBackgroundDrawable(flashOnDrawable);
        } else {
            mFlashButton.setBackgroundDrawable(flashOffDrawable);
        }
        mFlashButton.setChecked(mFlashEnabled);
    }
}
