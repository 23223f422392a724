/*
 * Introduces one photo set before capture by showing its title, its overlay count and a one-row
 * grid of its overlays. It also has an action button and a help button, both forwarded to the host
 * activity. newInstance packs the PhotoSet as a Parcelable along with an initial-screen flag, and
 * onCreate unpacks them. onViewCreated then fills the labels, applies typefaces and sizes the
 * grid, reading mPhotoSet directly, so it needs a non-null PhotoSet in the arguments. When the
 * flag is false, the main label shows the set's description and the sublabel is made fully
 * transparent. When it is true, the layout's own text stays.
 */
package me.calrolix.standard2.fragments.photos;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import me.calrolix.standard2.R;
import me.calrolix.standard2.adapters.IntroAdapter;
import me.calrolix.standard2.networking.PhotoSet;
import me.calrolix.standard2.utilities.BaseFragment;

public class PhotoIntroFragment extends BaseFragment {

    private static final String ARG_PHOTOSET = "PhotoSetParam";
    private static final String ARG_INITIAL = "PhotoSetInitialParam";

    /**
     * Unpacked in onCreate; its title, description and overlays list feed the labels and the grid.
     */
    private PhotoSet mPhotoSet;

    private TextView mIntroTitleLabel;
    private TextView mIntroMainLabel;
    private TextView mIntroSublabel;

    private TextView mIntroPhotosetLabel;
    private TextView mIntroPhotosetCount;
    private GridView mIntroGridView;

    /**
     * Created in configurePhotoGrid, so it stays null until the view has been set up.
     */
    public IntroAdapter mIntroAdapter;
    private Button mIntroActionButton;

    private ImageButton mPhoneButton;
    private OnFragmentInteractionListener mListener;

    /**
     * False when there are no arguments, which triggers the description text and the hidden
     * sublabel.
     */
    private boolean mIsInitialPhotoScreen;

    public PhotoIntroFragment() {
        // Required empty public constructor
    }

    public static PhotoIntroFragment newInstance(PhotoSet photoSet,
                                                 boolean initial) {
        PhotoIntroFragment fragment = new PhotoIntroFragment();
        Bundle args = new Bundle();
        // PhotoSet must be Parcelable for this call; onCreate reads it back with getParcelable
        // under the same key.
        args.putParcelable(ARG_PHOTOSET, photoSet);
        args.putBoolean(ARG_INITIAL, initial);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPhotoSet = getArguments().getParcelable(ARG_PHOTOSET);
            mIsInitialPhotoScreen = getArguments().getBoolean(ARG_INITIAL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_photo_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // help button
        mPhoneButton = (ImageButton) view.findViewById(R.id.completionPhoneButton);
        mPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.photoIntroHelpPressed();
            }
        });
        // main labels
        mIntroTitleLabel = (TextView) view.findViewById(R.id.introTitleLabel);
        mIntroMainLabel = (TextView) view.findViewById(R.id.completionMainLabel);
        mIntroSublabel = (TextView) view.findViewById(R.id.completionContentLabel);

        // Only non-initial screens replace the main text with the set's description.
        if (!mIsInitialPhotoScreen) {
            mIntroMainLabel.setText(mPhotoSet.description);
            // Alpha 0 hides the text but leaves the label in the layout, taking up its space.
            mIntroSublabel.setAlpha(0);
        }

        // photo gridview + info
        mIntroGridView = (GridView) view.findViewById(R.id.introGridView);
        mIntroPhotosetLabel = (TextView) view.findViewById(R.id.introPhotosetLabel);
        mIntroPhotosetLabel.setText(mPhotoSet.title);

        mIntroPhotosetCount = (TextView) view.findViewById(R.id.introPhotosetCount);
        // The count comes from the overlays list, so a set with 3 overlays shows "3 Photos".
        mIntroPhotosetCount.setText(mPhotoSet.overlays.size() + " Photos");

        // action button
        mIntroActionButton = (Button) view.findViewById(R.id.introActionButton);
        mIntroActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.photoIntroActionPressed();
            }
        });

        applyTypefaces();
        // Runs after the lookups above because it uses mIntroGridView and mPhotoSet.overlays.
        configurePhotoGrid();
    }

    private void applyTypefaces() {
        // label types
        ArrayList<TextView> labels = new ArrayList<>(Arrays.asList(
                mIntroTitleLabel,
                mIntroMainLabel,
                mIntroSublabel));
        super.setTextViewTypefaces(labels, mRegularQuicksand);
        // bold types
        ArrayList<TextView> boldLabels = new ArrayList<>(Arrays.asList(
                mIntroPhotosetLabel,
                mIntroPhotosetCount,
                mIntroActionButton));
        super.setTextViewTypefaces(boldLabels, mBoldQuicksand);
    }

    /* configures intro screen photo grid */
    private void configurePhotoGrid() {
        // One grid column is made per overlay, so this count drives both the column count and the
        // width.
        int photoCount = mPhotoSet.overlays.size();

        // set adapter and datasource
        mIntroAdapter = new IntroAdapter(getActivity(),
                315,
                315,
                mPhotoSet.overlays);

        // update parent dimensions
        int size = photoCount * 315 + (photoCount * 15);
        // The width is photoCount × 315 plus photoCount × 15 pixels, which is 330 per overlay. For
        // example, 4 overlays give 1320, and an empty list gives width 0.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(size, LinearLayout.LayoutParams.MATCH_PARENT);
        mIntroGridView.setLayoutParams(layoutParams);
        // This 15 matches the 15 per overlay added to the width above, leaving room for the gaps
        // between cells.
        mIntroGridView.setHorizontalSpacing(15);
        // One column per overlay keeps every cell in a single row, so the grid grows sideways
        // instead of wrapping.
        mIntroGridView.setNumColumns(photoCount);
        mIntroGridView.setAdapter(mIntroAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Binds the host before the view exists; the help and action handlers both call it.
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
    }

    /**
     * The host activity implements this to react to the help and action buttons.
     */
    public interface OnFragmentInteractionListener {
        void photoIntroHelpPressed();

        void photoIntroActionPressed();
    }
}
