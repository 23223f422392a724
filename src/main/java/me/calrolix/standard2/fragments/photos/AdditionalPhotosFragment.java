/*
 * Shows an instruction screen with three labels and an OK button, and hands the camera launch to
 * the hosting activity. onAttach binds the host as the listener before any view exists.
 * onViewCreated then looks up the views, wires the button and styles the text. Pressing OK hides
 * the main layout and calls launchAdditionalPhotosCamera on the host.
 */
package me.calrolix.standard2.fragments.photos;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.BaseFragment;

public class AdditionalPhotosFragment extends BaseFragment {

    private TextView mMainLabel;
    private TextView mSubLabel;
    private TextView mBottomLabel;
    private Button mOkButton;

    private RelativeLayout mLayout;

    /**
     * Host activity bound in onAttach; the OK click handler calls it without a null check, so it
     * must be set before any click.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * this fragment lets you capture photos that are added to a photoset that does not specify
     *
     * @return A new instance of fragment AdditionalPhotosFragment
     */
    public static AdditionalPhotosFragment newInstance() {
        AdditionalPhotosFragment fragment = new AdditionalPhotosFragment();
        // The bundle stays empty because nothing in this fragment reads its arguments.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A public no-argument constructor lets the framework re-create the fragment; any state would
     * have to come through setArguments.
     */
    public AdditionalPhotosFragment() {
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_additional_photos, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // main labels
        mMainLabel = (TextView) view.findViewById(R.id.additionalMainLabel);
        mSubLabel = (TextView) view.findViewById(R.id.additionalSubLabel);
        mBottomLabel = (TextView) view.findViewById(R.id.additionalBottomLabel);
        // main layout
        mLayout = (RelativeLayout) view.findViewById(R.id.additionalPhotosLayout);
        // ok button
        mOkButton = (Button) view.findViewById(R.id.additionalOkButton);
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // INVISIBLE keeps the layout's space reserved, unlike GONE, and nothing in this
                // fragment makes it visible again.
                mLayout.setVisibility(View.INVISIBLE);
                mListener.launchAdditionalPhotosCamera();
            }
        });

        // Must run after the lookups above, because it reads every label and button field.
        applyTypefaces();
    }

    private void applyTypefaces() {
        // label types
        ArrayList<TextView> labels = new ArrayList<>(Arrays.asList(
                mMainLabel,
                mSubLabel,
                mBottomLabel));
        super.setTextViewTypefaces(labels, mRegularQuicksand);

        // button text
        mOkButton.setTypeface(mBoldQuicksand);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that lacks the interface fails here at attach time rather than later on the first
        // button press.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + "must implement OnFragmentInteractionListener");
        }
    }

    public interface OnFragmentInteractionListener {
        void launchAdditionalPhotosCamera();
    }
}
