/*
 * Shows the approve and retake buttons for a captured photo and reports the choice to the host
 * activity through OnFragmentInteractionListener. Its settings are written onto fields by
 * newInstance, saved by onSaveInstanceState under string keys and read back in onViewCreated.
 * onViewCreated styles the approval text views with an optional asset typeface and a parsed color,
 * and picks portrait or landscape button drawables from the current configuration. It then locks
 * the activity to the current display rotation. Either button click disables both buttons,
 * notifies the listener and releases the orientation lock.
 */
package me.calrolix.camera.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import me.calrolix.camera.R;

public class CameraApprovalFragment extends Fragment {

    /**
     * Set from the host context in onAttach and cleared in onDetach, so the click handlers rely on
     * the fragment still being attached when they run.
     */
    private OnFragmentInteractionListener mListener;

    private Button mApproveButton;
    private Button mRetakeButton;
    private TextView mApprovalTextView;
    private TextView mApprovalLandTextView;
    /**
     * The values are crossed over: a display rotation of Surface.ROTATION_270 matches
     * ORIENTATION_90, and ROTATION_90 matches ORIENTATION_270, in the switch in onViewCreated.
     */
    private static final int ORIENTATION_90 = Surface.ROTATION_270;
    private static final int ORIENTATION_270 = Surface.ROTATION_90;

    /**
     * Drawable resource ids for the buttons. The portrait pair is used when the configuration is
     * portrait, and the landscape pair in every other case.
     */
    private int mApproveImage;
    private int mRetakeImage;
    private int mApproveLandImage;
    private int mRetakeLandImage;
    /**
     * Asset path of the typeface for both approval text views; null keeps the typeface from the
     * layout.
     */
    private String mHeavyTypefacePath;
    /**
     * Color string handed to Color.parseColor, such as "#FFFFFF". It must be in a form parseColor
     * accepts whenever either text view is present.
     */
    private String mTextColor;

    /**
     * Bundle keys under which onSaveInstanceState stores the settings and onViewCreated reads them
     * back.
     */
    private final String CAMERA_APPROVE_IMAGE = "CAMERA_APPROVE_IMAGE";
    private final String CAMERA_RETAKE_IMAGE = "CAMERA_RETAKE_IMAGE";
    private final String CAMERA_APPROVE_LANDSCAPE_IMAGE = "CAMERA_APPROVE_LANDSCAPE_IMAGE";
    private final String CAMERA_RETAKE_LANDSCAPE_IMAGE = "CAMERA_RETAKE_LANDSCAPE_IMAGE";
    private final String CAMERA_TYPEFACE = "CAMERA_TYPEFACE";
    private final String CAMERA_TEXT_COLOR = "CAMERA_TEXT_COLOR";

    public CameraApprovalFragment() {
        // Required empty public constructor
    }

    /**
     * A lazy way of instantiating a CameraApprovalFragment with resources provided.
     */
    public static CameraApprovalFragment newInstance(int approveImage, int retakeImage, int landscapeApprove, int landscapeRetake, String typefacePath, String textColor) {
        // The settings go straight into fields, not into the arguments bundle. After re-creation
        // they come back only through the saved-instance-state keys.
        CameraApprovalFragment fragment = new CameraApprovalFragment();
        fragment.mApproveImage = approveImage;
        fragment.mRetakeImage = retakeImage;
        fragment.mApproveLandImage = landscapeApprove;
        fragment.mRetakeLandImage = landscapeRetake;
        fragment.mHeavyTypefacePath = typefacePath;
        fragment.mTextColor = textColor;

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
        View view = inflater.inflate(R.layout.fragment_camera_approval, container, false);
        return view;
    }

    public interface OnFragmentInteractionListener {
        void onApproveButtonPressed();
        void onRetakeButtonPress();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A re-created fragment starts with default field values, so the saved values must be
        // restored here before any view below reads them.
        if (savedInstanceState != null) {
            mApproveImage = savedInstanceState.getInt(CAMERA_APPROVE_IMAGE);
            mRetakeImage = savedInstanceState.getInt(CAMERA_RETAKE_IMAGE);
            mApproveLandImage = savedInstanceState.getInt(CAMERA_APPROVE_LANDSCAPE_IMAGE);
            mRetakeLandImage = savedInstanceState.getInt(CAMERA_RETAKE_LANDSCAPE_IMAGE);
            mHeavyTypefacePath = savedInstanceState.getString(CAMERA_TYPEFACE);
            mTextColor = savedInstanceState.getString(CAMERA_TEXT_COLOR);
        }

        mApprovalTextView = (TextView) view.findViewById(R.id.approval_text_view);
        // findViewById returns null when the inflated layout lacks this view, and the styling is
        // then skipped.
        if (mApprovalTextView != null) {
            if (mHeavyTypefacePath != null) {
                Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), mHeavyTypefacePath);
                mApprovalTextView.setTypeface(typeface);
            }
            mApprovalTextView.setTextColor(Color.parseColor(mTextColor));
        }

        mApprovalLandTextView = (TextView) view.findViewById(R.id.landscapeApprovalText);
        if (mApprovalLandTextView != null) {

            if (mHeavyTypefacePath != null) {
                Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), mHeavyTypefacePath);
                mApprovalLandTextView.setTypeface(typeface);
            }

            mApprovalLandTextView.setTextColor(Color.parseColor(mTextColor));
        }

        // Show the correct drawable resource for the current orientation
        int currentOrientation = getResources().getConfiguration().orientation;

        // Any orientation other than portrait, including an undefined one, selects the landscape
        // drawables.
        int approveImage = currentOrientation == Configuration.ORIENTATION_PORTRAIT
                ? mApproveImage : mApproveLandImage;

        int retakeImage = currentOrientation == Configuration.ORIENTATION_PORTRAIT
                ? mRetakeImage : mRetakeLandImage;

        // Lock orientation to the current display rotation
        int displayRotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        // Maps the display rotation to a fixed activity orientation. For example, ROTATION_270
        // matches ORIENTATION_90 and gives SCREEN_ORIENTATION_REVERSE_LANDSCAPE, and ROTATION_90
        // gives LANDSCAPE. ROTATION_0 and ROTATION_180 fall through to PORTRAIT.
        int orientation;
        switch (displayRotation) {
            case ORIENTATION_90:
                orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                break;
            case ORIENTATION_270:
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        // Holds the screen still while a choice is pending; a click on either button releases the
        // lock with SCREEN_ORIENTATION_UNSPECIFIED.
        getActivity().setRequestedOrientation(orientation);

        // Show approve button layers
        mApproveButton = (Button) view.findViewById(R.id.shutterApproveButton);
        // approveImage is a drawable resource id chosen above, not a drawable.
        mApproveButton.setBackground(getResources().getDrawable(approveImage));
        mApproveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons are disabled before the callback, so a second tap on either one
                // cannot report a further choice for the same photo.
                mApproveButton.setClickable(false);
                mRetakeButton.setClickable(false);
                mListener.onApproveButtonPressed();

                // Unlock orientation
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });

        // Show retake button layers
        mRetakeButton = (Button) view.findViewById(R.id.shutterRetakeButton);
        mRetakeButton.setBackground(getResources().getDrawable(retakeImage));
        mRetakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the approve handler: both buttons stop responding before the
                // listener is told to retake.
                mApproveButton.setClickable(false);
                mRetakeButton.setClickable(false);
                mListener.onRetakeButtonPress();

                // Unlock orientation
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
    }

    /**
     * Writes every setting so that onViewCreated can rebuild the same styling and drawables after
     * re-creation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CAMERA_APPROVE_IMAGE, mApproveImage);
        outState.putInt(CAMERA_RETAKE_IMAGE, mRetakeImage);
        outState.putInt(CAMERA_APPROVE_LANDSCAPE_IMAGE, mApproveLandImage);
        outState.putInt(CAMERA_RETAKE_LANDSCAPE_IMAGE, mRetakeLandImage);
        outState.putString(CAMERA_TYPEFACE, mHeavyTypefacePath);
        outState.putString(CAMERA_TEXT_COLOR, mTextColor);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, rather than at the first click, when the host context does not
        // implement the listener.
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

}
