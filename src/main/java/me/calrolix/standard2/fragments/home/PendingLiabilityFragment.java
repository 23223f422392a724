package me.calrolix.standard2.fragments.home;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import me.calrolix.standard2.R;
import me.calrolix.standard2.utilities.CalrolixStandardApp;

/**
 * Shows that liability for the claim is still pending.
 * Use the {@link PendingLiabilityFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PendingLiabilityFragment extends ClaimDetailBaseFragment {
    // GUI elements

    // Top text
    private TextView mMainLabel;
    private TextView mContentLabel;

    // Contact view button
    private RelativeLayout mContactLayout;
    private TextView mContactLabel;
    private TextView mPhoneLabel;

    // Bottom buttons
    private ImageButton mFaqButton;
    private ImageButton mPhotoButton;


    private OnFragmentInteractionListener mListener;

    public PendingLiabilityFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PendingLiabilityFragment.
     */
    public static PendingLiabilityFragment newInstance() {
        // The arguments bundle is always empty; nothing is passed in.
        PendingLiabilityFragment fragment = new PendingLiabilityFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_pending_liability, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up the main label text views.
        mMainLabel = (TextView) view.findViewById(R.id.pendingMainLabel);
        mContentLabel = (TextView) view.findViewById(R.id.pendingContentLabel);
        mContactLabel = (TextView) view.findViewById(R.id.pendingContactLabel);
        mPhoneLabel = (TextView) view.findViewById(R.id.pendingPhoneLabel);

        // Retrieve the current provider name and prefix the content label
        // with it.
        CalrolixStandardApp sharedApp = (CalrolixStandardApp) getActivity().getApplication();
        // The provider name and the content string are joined with one space, so the label reads
        // "<name> <content>".
        String provider = sharedApp.getProvider().name;
        mContentLabel.setText(provider + " " + getString(R.string.home_pending_label_content));

        // Finally, set up the label that will contain the phone number.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The country-aware formatter is only available from Lollipop on.
            // The two-argument formatNumber takes an ISO country code. The default locale's
            // country, e.g. "US", picks the formatting rules.
            String unformattedPhoneNumber = sharedApp.getProvider().carrier_phone;
            mPhoneLabel.setText(PhoneNumberUtils.formatNumber(unformattedPhoneNumber,
                    Locale.getDefault().getCountry()));
        } else {
            // Older versions use the single-argument overload, which is given no country.
            mPhoneLabel.setText(PhoneNumberUtils.formatNumber(sharedApp.getProvider().carrier_phone));
        }

        // Set up the entire contact layout to do something.
        mContactLayout = (RelativeLayout) view.findViewById(R.id.pendingContactView);
        // The whole contact row is the touch target, not only the phone label.
        mContactLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.callPendingLiability();
            }
        });

        // Set up the first button to call and display FAQs.
        mFaqButton = (ImageButton) view.findViewById(R.id.pendingFaqButton);
        mFaqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showFAQs();
            }
        });

        // Set up the photo button to push to the additional photos.
        mPhotoButton = (ImageButton) view.findViewById(R.id.pendingPhotoButton);
        mPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.pushToPendingLiabilityAdditionalPhotos();
            }
        });

        // Set the Quicksand font for each of the elements.
        setTypefaces();
    }

    /**
     * The contact label is the only bold element; the other labels use the regular face.
     */
    private void setTypefaces() {
        // Apply Quicksand fonts to all of the regular-sized elements.
        super.setTextViewTypefaces(new ArrayList<>(Arrays.asList(mMainLabel,
                                                                 mContentLabel,
                                                                 mPhoneLabel)),
                                                                 mRegularQuicksand);

        // Do the same for the other smaller bold elements.
        mContactLabel.setTypeface(mBoldQuicksand);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the listener; attaching to any other context throws.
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
        // The click handlers above dereference mListener, so they depend on the fragment being
        // attached.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void callPendingLiability();

        void showFAQs();
        void pushToPendingLiabilityAdditionalPhotos();
    }
}
