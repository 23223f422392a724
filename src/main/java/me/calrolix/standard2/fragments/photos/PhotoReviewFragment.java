package me.calrolix.standard2.fragments.photos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import me.calrolix.mobile.sdk.model.Photo;
import me.calrolix.standard2.R;
import me.calrolix.standard2.adapters.PhotoAdapter;
import me.calrolix.standard2.custom_views.ReviewView;
import me.calrolix.standard2.networking.PhotoSet;
import me.calrolix.standard2.utilities.BaseFragment;
import me.calrolix.standard2.utilities.ExifHelper;

/* fragment used to let user do a high level review of what photos need to be captured and
    jump back into the photo capturing workflow if needed
 */
public class PhotoReviewFragment extends BaseFragment {

    private static final String ARG_REVIEW_MAP = "ReviewMapParam";
    private static final String ARG_REVIEW_PHOTO_MAP = "ReviewPhotoSetMapParam";

    private static final String TAG = "PhotoReviewFragment";

    /**
     * Title shown for set id 0, which is never looked up in mPhotoSetMap.
     */
    private String mAdditionalPhotoSetTitle = "Additional Photos";

    /**
     * The key order of this map sets the left-to-right order of the review views.
     */
    private LinkedHashMap<Integer, ArrayList<Photo>> mReviewMap;
    private HashMap<Integer, PhotoSet> mPhotoSetMap;
    private LinearLayout mReviewScrollLayout;

    private TextView mTitleLabel;
    private TextView mMainLabel;

    private Button mYesButton;
    private Button mNoButton;

    private ImageButton mPhoneButton;

    private OnFragmentInteractionListener mListener;

    public PhotoReviewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided
     * parameters.
     *
     * @return A new instance of fragment PhotoReviewFragment.
     */
    public static PhotoReviewFragment newInstance(HashMap<Integer, ArrayList<Photo>> progressMap,
                                                  HashMap<Integer, PhotoSet> photoSetMap) {
        PhotoReviewFragment fragment = new PhotoReviewFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_REVIEW_MAP, progressMap);
        args.putSerializable(ARG_REVIEW_PHOTO_MAP, photoSetMap);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Both maps must be present, because addReviewViews reads them without null checks.
            // The review map may come as a plain HashMap (restored arguments always do); a
            // LinkedHashMap copy keeps whatever order it has.
            mReviewMap = new LinkedHashMap<>((HashMap<Integer, ArrayList<Photo>>)
                    getArguments().getSerializable(ARG_REVIEW_MAP));
            mPhotoSetMap = (HashMap<Integer, PhotoSet>)
                    getArguments().getSerializable(ARG_REVIEW_PHOTO_MAP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_photo_review, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // phone button
        mPhoneButton = (ImageButton) view.findViewById(R.id.reviewPhoneButton);
        mPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.photoReviewHelpPressed();
            }
        });

        mTitleLabel = (TextView) view.findViewById(R.id.reviewTitleLabel);
        mMainLabel = (TextView) view.findViewById(R.id.reviewMainLabel);
        mReviewScrollLayout = (LinearLayout) view.findViewById(R.id.reviewScrollLayout);

        // yes button
        mYesButton = (Button) view.findViewById(R.id.reviewYesButton);
        mYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.photoReviewApproved();
            }
        });

        // no button
        mNoButton = (Button) view.findViewById(R.id.reviewNoButton);
        mNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.additionalPhotosRequested();
            }
        });

        applyTypefaces();
        addReviewViews();
    }

    private void applyTypefaces() {
        // label types
        ArrayList<TextView> labels = new ArrayList<>(Arrays.asList(
                mMainLabel));
        super.setTextViewTypefaces(labels, mLightQuicksand);

        // regular types
        ArrayList<TextView> regularLabels = new ArrayList<>(Arrays.asList(
                mTitleLabel,
                mYesButton,
                mNoButton));
        super.setTextViewTypefaces(regularLabels, mRegularQuicksand);
    }

    // adds a review view for each photo set in the review map
    private void addReviewViews() {
        // iterate through review map and generate a review view for each photo set
        for (Iterator<Integer> iterator = mReviewMap.keySet().iterator(); iterator.hasNext(); ) {

            // photoset keys
            Integer photoSetId = iterator.next();
            Log.d("photosetId", String.valueOf(photoSetId));

            // initialize review view
            ReviewView reviewView = new ReviewView(getContext());
            // Each review view wraps its content and gets a 38 dp left margin converted to pixels.
            // For example, at a density of 2.0 this is 76 px.
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            38, getResources().getDisplayMetrics())),
                    0, 0, 0);

            reviewView.setLayoutParams(params);

            // generate photo list to send to reviwview
            ArrayList<Photo> photoList = mReviewMap.get(photoSetId);

            // assign review view photoset name
            String photoSetTitle = photoSetId == 0 ? mAdditionalPhotoSetTitle : mPhotoSetMap.get(photoSetId).title;
            reviewView.mPhotoSetName.setText(photoSetTitle);

            // assign review view photoset count
            reviewView.mPhotoSetCount.setText(String.valueOf(photoList.size()) + " Photos");

            // assign photos for grid config
            configurePhotoGrid(reviewView, photoList);

            // add review view to layout
            mReviewScrollLayout.addView(reviewView);
        }

        // empty review to handle right padding for end of list
        ReviewView reviewView = new ReviewView(getContext());
        // This trailing view is invisible and disabled; it only adds space after the last real
        // entry. It is added even when the review map is empty.
        reviewView.setVisibility(View.INVISIBLE);
        reviewView.setEnabled(false);
        mReviewScrollLayout.addView(reviewView);

        // Called only after every review view, including the trailing spacer, has been added to
        // the layout.
        mListener.photoReviewSetupDone();
    }

    // sets photos for display on reviewview
    private void configurePhotoGrid(ReviewView reviewView, ArrayList<Photo> photoList) {
        // Uses the same single-row sizing as the intro grid. For example, 3 photos gives 3*315 +
        // 3*15 = 990 px wide.
        int photoCount = photoList.size();

        // update parent dimensions
        int size = photoCount * 315 + (photoCount * 15);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(size,
                        LinearLayout.LayoutParams.MATCH_PARENT);

        reviewView.mReviewPhotoGridView.setLayoutParams(layoutParams);
        reviewView.mReviewPhotoGridView.setHorizontalSpacing(15);
        reviewView.mReviewPhotoGridView.setNumColumns(photoCount);

        // turn uris into bitmaps
        ArrayList<Bitmap> photoBitmaps = new ArrayList<>();

        // Every photo is decoded and rotated here, inside onViewCreated, before the adapter is
        // attached. The cost grows with the number of photos.
        for (Photo photo : photoList) {
            Uri uri = Uri.parse(photo.mLocalUri);
            // mLocalUri must parse to a URI the content resolver can open. The decoder returns
            // null when it cannot.
            Bitmap bitmap = decodeSampledBitmapFromResource(getContext(), uri, 315, 315);

            // get image orientation
            int degrees = ExifHelper.getDegreesRotated(uri);

            // Rotating after downsampling means the matrix is applied to the small bitmap, not the
            // full camera image. Only positive angles are applied, and only to a decoded photo;
            // one that could not be decoded stays null and its cell empty.
            if (degrees > 0 && bitmap != null) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
            }

            photoBitmaps.add(bitmap);
        }

        // set adapter and datasource
        PhotoAdapter photoAdapter = new PhotoAdapter(getActivity(), 315, 315);
        // The bitmap list is assigned directly, and the adapter is notified before it is attached
        // to the grid.
        photoAdapter.mBitmaps = photoBitmaps;
        photoAdapter.notifyDataSetChanged();

        reviewView.mReviewPhotoGridView.setAdapter(photoAdapter);

    }

    // resize bitmaps from high res camera level to screen level
    public static Bitmap decodeSampledBitmapFromResource(Context context,
                                                         Uri uri, int requiredWidth, int requiredHeight) {

        // Decodes in two passes: the first reads only the image bounds without allocating pixels,
        // and the second decodes at the computed sample size. Any exception is printed and the
        // method returns null; a stream left open by a failure is closed.
        InputStream input = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            input = context.getContentResolver().openInputStream(uri);

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            input.close();

            // calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);

            // decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            // The stream is reopened because the bounds pass has already consumed the first one.
            input = context.getContentResolver().openInputStream(uri);
            Bitmap output = BitmapFactory.decodeStream(input, null, options);
            input.close();

            return output;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the required
     * size. For example, a 4000x3000 image with 315x315 required returns 8, so it decodes at
     * 500x375.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth,
                                            int requiredHeight) {
        // we use these for reference
        final int imageHeight = options.outHeight;
        final int imageWidth = options.outWidth;
        int inSampleSize = 1;

        // Calculate largest inSampleSize
        if (imageHeight > requiredHeight || imageWidth > requiredWidth) {
            int halfHeight = imageHeight / 2;
            int halfWidth = imageWidth / 2;

            while ((halfHeight / inSampleSize) >= requiredHeight
                    && (halfWidth / inSampleSize) >= requiredWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching throws. Every click handler
        // depends on mListener being set.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public interface OnFragmentInteractionListener {
        void photoReviewHelpPressed();

        /**
         * Fired at the end of addReviewViews, once all review views are in the layout.
         */
        void photoReviewSetupDone();

        void photoReviewApproved();

        void additionalPhotosRequested();
    }
}
