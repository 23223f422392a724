/*
 * Shows the layout fragment_vin_not_found, with a take-photo button and a phone button that both
 * forward to the host activity. onAttach requires the host to implement
 * OnFragmentInteractionListener, and onDetach drops it. onViewCreated finds the views, wires the
 * two buttons, and then styles the top text regular and the photo button bold.
 */
package me.calrolix.standard2.fragments.vin;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.BaseFragment;

public class VinPhotoIntroFragment extends BaseFragment {
    // Local vars
    private TextView mTopText;
    private Button mTakePhotoButton;
    private OnFragmentInteractionListener mListener;
    private ImageButton mPhoneButton;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment VinPhotoIntroFragment.
     */
    public static VinPhotoIntroFragment newInstance() {
        // No arguments Bundle is set, because the fragment reads no starting data.
        return new VinPhotoIntroFragment();
    }

    public VinPhotoIntroFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vin_not_found, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTopText = (TextView) view.findViewById(R.id.vinNotFoundTopText);

        mTakePhotoButton = (Button) view.findViewById(R.id.takePhotoButton);
        mTakePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taking the photo is left to the host; this fragment only reports the tap.
                mListener.takePhotoPressed();
            }
        });

        mPhoneButton = (ImageButton) view.findViewById(R.id.vinNotFoundPhoneButton);
        mPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The call is handled by the host, like the photo action.
                mListener.callFromVinNotFound();
            }
        });

        applyTypefaces();
    }

    /**
     * Sets each typeface directly; with only two views, no list is built for setTextViewTypefaces.
     * It must run after onViewCreated has found both views.
     */
    private void applyTypefaces() {
        mTopText.setTypeface(mRegularQuicksand);
        mTakePhotoButton.setTypeface(mBoldQuicksand);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the callbacks fails here, at attach, instead of at the first tap.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * takePhotoPressed answers the photo button and callFromVinNotFound answers the phone button.
     */
    public interface OnFragmentInteractionListener {
        void takePhotoPressed();
        void callFromVinNotFound();
    }
}
