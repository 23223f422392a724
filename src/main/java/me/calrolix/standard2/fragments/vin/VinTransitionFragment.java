/*
 * Shows the result of a VIN step: either the vehicle's make, model, year and VIN, or a generic
 * success message. It then hands the user's next choice to the hosting activity. A VINResponse
 * travels from newInstance through the argument Bundle to onCreate, and onViewCreated switches on
 * its configuration, so onCreate must have run first. The host must implement
 * OnFragmentInteractionListener. onAttach stores it, the phone and continue buttons call into it,
 * and onDetach clears it.
 */
package me.calrolix.standard2.fragments.vin;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import me.calrolix.standard2.R;
import me.calrolix.standard2.networking.VINResponse;
import me.calrolix.standard2.utilities.BaseFragment;

/**
 * Transition fragment shown after the VIN has been handled, before moving on to the photos.
 */
public class VinTransitionFragment extends BaseFragment {
    private static final String TAG = "VinTransitionFragment";
    private OnFragmentInteractionListener mListener;

    private static final String BUNDLE_VIN_RESPONSE = "BUNDLE_VIN_RESPONSE";

    private VINResponse            mVINResponse;
    private ImageButton            mPhoneButton;
    private Button                 mContinueButton;
    private TextView               mMainTextView;
    private TextView               mMakePlaceholder;
    private TextView               mModelPlaceholder;
    private TextView               mYearPlaceholder;
    private TextView               mVinPlaceholder;
    private TextView               mMakeLabel;
    private TextView               mModelLabel;
    private TextView               mYearLabel;
    private TextView               mVinLabel;
    private TextView               mBottomNextText;
    private TextView               mBottomMiddleText;
    private TextView               mBottomBottomText;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static VinTransitionFragment newInstance(VINResponse vinResponse) {
        // The response goes in as a Parcelable argument rather than a constructor parameter, so a
        // fragment the system recreates through the empty constructor still gets it back in
        // onCreate.
        VinTransitionFragment fragment = new VinTransitionFragment();
        Bundle args                    = new Bundle();
        args.putParcelable(BUNDLE_VIN_RESPONSE, vinResponse);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The system instantiates fragments through this constructor on recreation, so it has to stay
     * public and take no parameters.
     */
    public VinTransitionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mVINResponse stays null, yet onViewCreated calls getVinConfig() on it
        // with no check, so this fragment relies on being built by newInstance.
        if (getArguments() != null) {
            mVINResponse = getArguments().getParcelable(BUNDLE_VIN_RESPONSE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vin_transition, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPhoneButton = (ImageButton) view.findViewById(R.id.vinTransitionPhone);
        mPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.callFromVinTransition();
            }
        });

        mContinueButton = (Button) view.findViewById(R.id.vinTransitionContinueButton);
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving on to photos is left entirely to the host; this fragment does no
                // navigation itself.
                mListener.pushToPhotos();
            }
        });

        mMainTextView = (TextView) view.findViewById(R.id.mainTransitionText);

        mMakePlaceholder = (TextView) view.findViewById(R.id.makePlaceholder);
        mModelPlaceholder = (TextView) view.findViewById(R.id.modelPlaceholder);
        mYearPlaceholder = (TextView) view.findViewById(R.id.yearPlaceholder);
        mVinPlaceholder = (TextView) view.findViewById(R.id.vinPlaceholder);

        mMakeLabel = (TextView) view.findViewById(R.id.makeText);
        mModelLabel = (TextView) view.findViewById(R.id.modelText);
        mYearLabel = (TextView) view.findViewById(R.id.yearText);
        mVinLabel = (TextView) view.findViewById(R.id.vinText);

        mBottomNextText = (TextView) view.findViewById(R.id.transitionBottomTopText);
        mBottomMiddleText = (TextView) view.findViewById(R.id.transitionBottomMiddleText);
        mBottomBottomText = (TextView) view.findViewById(R.id.transitionBottomBottomText);

        // Populate the fields with info from VINResponse
        switch (mVINResponse.getVinConfig()) {
            // AllowPhoto and VinNotRequired share one branch. All eight vehicle views are hidden
            // and only the main message is replaced.
            case AllowPhoto:
            case VinNotRequired:
                // INVISIBLE rather than GONE keeps the hidden views' space, so the surrounding
                // layout does not shift.
                mMakeLabel.setVisibility(View.INVISIBLE);
                mModelLabel.setVisibility(View.INVISIBLE);
                mYearLabel.setVisibility(View.INVISIBLE);
                mVinLabel.setVisibility(View.INVISIBLE);
                mMakePlaceholder.setVisibility(View.INVISIBLE);
                mModelPlaceholder.setVisibility(View.INVISIBLE);
                mYearPlaceholder.setVisibility(View.INVISIBLE);
                mVinPlaceholder.setVisibility(View.INVISIBLE);
                mMainTextView.setText(getString(R.string.vin_success_label_main));
                break;
            // For a valid VIN the label views receive the vehicle's values. The placeholder views
            // and the main text stay as the layout defines them.
            case ValidVin:
                if (mVINResponse.vehicle != null) {
                    mMakeLabel.setText(mVINResponse.vehicle.make);
                    mModelLabel.setText(mVINResponse.vehicle.model);
                    // String.valueOf turns the year into text, since TextView.setText given an int
                    // would look it up as a string resource id instead of showing it.
                    mYearLabel.setText(String.valueOf(mVINResponse.vehicle.year));
                    mVinLabel.setText(mVINResponse.vehicle.vin);
                } else {
                    // A missing vehicle only logs a warning; the labels keep their layout text.
                    Log.w(TAG, "No vehicle found!");
                }
                break;
            default:
                Log.d(TAG, "VinConfig is invalid within transition?");
                break;
        }

        setTypefaces();
    }

    private void setTypefaces() {
        // mLightQuicksand, mRegularQuicksand, mBoldQuicksand and setTextViewTypefaces come from
        // BaseFragment. Each view gets its face whether or not the switch hid it.
        super.setTextViewTypefaces(new ArrayList<>(Arrays.asList(mMainTextView)), mLightQuicksand);
        super.setTextViewTypefaces(new ArrayList<>(Arrays.asList(mMakeLabel, mModelLabel, mYearLabel, mVinLabel, mBottomMiddleText, mBottomBottomText)), mRegularQuicksand);
        super.setTextViewTypefaces(new ArrayList<>(Arrays.asList(mMakePlaceholder, mModelPlaceholder, mYearPlaceholder, mVinPlaceholder, mBottomNextText)), mBoldQuicksand);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time exposes a host that cannot receive the button callbacks before
        // any click can reach a missing listener.
        if (context instanceof OnFragmentInteractionListener) {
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

    /**
     * The hosting activity implements this. callFromVinTransition serves the phone button and
     * pushToPhotos serves the continue button.
     */
    public interface OnFragmentInteractionListener {
        void callFromVinTransition();
        void pushToPhotos();
    }
}
