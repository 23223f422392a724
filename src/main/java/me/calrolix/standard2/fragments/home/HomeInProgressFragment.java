package me.calrolix.standard2.fragments.home;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import me.calrolix.standard2.R;
import me.calrolix.standard2.custom_views.HomeStageView;
import me.calrolix.standard2.networking.Assignment;

/**
 * Shows the stages of a claim that is in progress.
 * Use the {@link HomeInProgressFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HomeInProgressFragment extends ClaimDetailBaseFragment {
    private static final String TAG = "HomeInProgressFragment";

    // GUI elements
    private LinearLayout mHomeStageLayout;
    private TextView mClaimStageLabel;
    private ImageButton mPhotoButton;
    private ImageButton mFAQButton;
    private Button mNextStepsButton;

    // Resource key of the title of the current status, shown in the
    // stage label.
    private String mCurrentStatusTitleKey = "";

    // We need to know how many stages there are in order to figure out what
    // the height of each stage is.
    private ArrayList<String> mStageTitles;
    private ArrayList<String> mStageDescriptions;
    private ArrayList<StageStatus> mStageStatuses;

    // The stage views are generated only once for each view, on its first layout pass.
    private boolean mGeneratedStageViews = false;

    // Enum to track the stage types (of which there are only three)
    // We need this to track in order to light up the necessary views.
    enum StageStatus {
        upcoming, current, completed
    }

    private OnFragmentInteractionListener mListener;

    /**
     * The framework recreates fragments through this no-argument constructor, so it must stay
     * public and take no arguments.
     */
    public HomeInProgressFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment HomeInProgressFragment.
     */
    public static HomeInProgressFragment newInstance() {
        return new HomeInProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home_in_progress, container, false);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the stage label is set, because it fills mCurrentStatusTitleKey as well
        // as the three stage lists.
        setStageTitles();

        // Set the proper claim stage label text. This is retrieved from
        // the local string resources. With no current stage listed the label stays empty.
        mClaimStageLabel = (TextView) view.findViewById(R.id.homeStageLabel);
        if (!mCurrentStatusTitleKey.isEmpty()) {
            mClaimStageLabel.setText(getResourceString(mCurrentStatusTitleKey));
        }

        // Hook up the FAQ and photo button to push
        mFAQButton = (ImageButton) view.findViewById(R.id.homeFAQButton);
        mFAQButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.showFAQ();
            }
        });
        mPhotoButton = (ImageButton) view.findViewById(R.id.homePhotoButton);
        mPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.takeAdditionalPhotos();
            }
        });

        /**
         * Dimensions are only known after layout, so the stage views are
         * generated on the first global layout pass, when the height of
         * the stage layout is available.
         */
        mHomeStageLayout = (LinearLayout) view.findViewById(R.id.homeStageLayout);
        // A view made again for this fragment (back from the back stack) needs its stages too.
        mGeneratedStageViews = false;
        mHomeStageLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Adding the stage views triggers further layout passes. The flag and the listener
                // removal keep the views from being appended again on each pass.
                if (!mGeneratedStageViews) {
                    mGeneratedStageViews = true;
                    generateHomeStageViews();
                    mHomeStageLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // Set up the bottom button but hide it.
        mNextStepsButton = (Button) view.findViewById(R.id.homeNextStepsButton);
        mNextStepsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.pushToNextSteps();
            }
        });
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the stages above
        // keep the same height.
        mNextStepsButton.setEnabled(false);
        mNextStepsButton.setVisibility(View.INVISIBLE);

        // Finally, set the typefaces. This doesn't affect loading of views.
        setTypefaces();
    }

    private void setTypefaces() {
        mClaimStageLabel.setTypeface(mRegularQuicksand);
    }

    /**
     * Creates three parallel lists of data. The titles and descriptions are
     * populated with the relevant text bodies, and the elements of all lists
     * correspond to each other by index. The stage status list holds the
     * treatment for each of the stages.
     */
    private void setStageTitles() {
        // The lists are rebuilt on every view creation, so a recreated view does not inherit
        // stages from an earlier one.
        mStageTitles = new ArrayList<>();
        mStageDescriptions = new ArrayList<>();
        mStageStatuses = new ArrayList<>();

        // Keys used to read the code, title and description of each status.
        String assignmentStatusCodeKey = Assignment.ASSIGNMENT_STATUS_CODE_KEY;
        String assignmentStatusTitleKey = Assignment.ASSIGNMENT_STATUS_TITLE_KEY;
        String assignmentStatusDescriptionKey = Assignment.ASSIGNMENT_STATUS_DESCRIPTION_KEY;

        // Let's get the statuses and parse accordingly.
        Assignment currentAssignment = sharedApp().getCurrentAssignment();

        // Every status before "photos received" is ignored.
        boolean afterPhotosReceived = false;

        // Statuses are read in their stored order, and the stages appear on screen in that order.
        // The PHOTOS_RECEIVED status itself is the first stage. If no status has that code, all
        // three lists stay empty.
        for (Map<String, String> status : currentAssignment.statuses) {
            if (status.get(assignmentStatusCodeKey).equals(Assignment.AssignmentStatusCode.PHOTOS_RECEIVED.getName())) {
                afterPhotosReceived = true;
            }

            if (!afterPhotosReceived) {
                continue;
            }

            // Set the title and the description.
            mStageTitles.add(getResourceString(status.get(assignmentStatusTitleKey)));
            mStageDescriptions.add(getResourceString(status.get(assignmentStatusDescriptionKey)));

            // The status enums correspond to the way the stages are shown
            // in the end.
            if (status.get(assignmentStatusCodeKey).equals(currentAssignment.getStatusCode().getName())) {

                // It's the current one.
                mStageStatuses.add(StageStatus.current);
                // Stages before the first current one are completed and those after it are
                // upcoming. If no status matches the assignment's code, every stage is completed.
                // The key is kept rather than the text because onViewCreated resolves it for the
                // stage label.
                mCurrentStatusTitleKey = status.get(assignmentStatusTitleKey);
            } else {

                // Otherwise, it's either complete (previously) or upcoming
                // (later on).
                mStageStatuses.add(mStageStatuses.contains(StageStatus.current) ?
                        StageStatus.upcoming : StageStatus.completed);
            }
        }
    }

    /**
     * Looks up a string resource by its name.
     */
    private String getResourceString(String key) {
        // A name with no matching string resource gives identifier 0, and getString then throws
        // Resources.NotFoundException.
        int resourceID = getResources().getIdentifier(key ,"string", getActivity().getPackageName());
        return getResources().getString(resourceID);
    }

    /**
     * Builds one HomeStageView per stage. Each stage gets an equal share of the layout height; for
     * example, 1000 px over 4 stages is 250 px each. Only the current stage keeps the full share.
     */
    private void generateHomeStageViews() {
        // No status from "photos received" on means no stages to share the height.
        if (mStageStatuses.isEmpty()) {
            return;
        }

        // We need to finally set the proper stage views here. These
        // need to be set programmatically since we don't know ahead of
        // time how many stages this will have.
        int individualStageHeight = mHomeStageLayout.getHeight() / mStageStatuses.size();

        // The view for the stage of the current iteration.
        HomeStageView stageView;

        // Aesthetic value for the height that non-current statuses
        // will contain. This makes the current one pretty large.
        double miniFactor = 0.654;
        // intValue truncates, so 250 * 0.654 = 163.5 gives 163. One current and three other stages
        // then use 250 + 3 * 163 = 739 of the 1000 px.
        int smallerStageHeight = Double.valueOf(individualStageHeight * miniFactor).intValue();

        // Iterate over each status that has been populated and turn
        // it correspondingly into a stage view that correctly pertains to
        // the original model, i.e. the status collection.
        for (int idx = 0; idx < mStageStatuses.size(); idx++) {
            boolean firstElement = idx == 0;
            boolean lastElement = idx == mStageStatuses.size() - 1;
            int currentStageHeight = individualStageHeight;
            StageStatus currentStageStatus = mStageStatuses.get(idx);

            // Program the stage view for this current stage.
            stageView =  new HomeStageView(getContext());
            int resourceID = 0;
            int singleVisibility = View.GONE;
            boolean enableStageTitle = false;

            // The way that the default images work is influenced a lot by the
            // `enableStageTitle` which basically determines if the current
            // stage text actually has a label and description or not (i.e.
            // it's only set if it's the current stage).
            switch (currentStageStatus) {
                case upcoming:
                    currentStageHeight = smallerStageHeight;
                    // An upcoming stage is never first, since it is only added after a current
                    // one. Only the last position needs its own image.
                    resourceID = lastElement ? R.drawable.stage_final_upcoming : R.drawable.stage_upcoming;
                    break;
                // A single stage is both first and last; the first-stage image takes precedence.
                case current:
                    currentStageHeight = individualStageHeight;
                    enableStageTitle = true;
                    singleVisibility = View.VISIBLE;

                    // Note the precedence of these statements.
                    resourceID = firstElement ? R.drawable.stage_one_current :
                                 lastElement ? R.drawable.stage_final_current :
                                               R.drawable.stage_current;
                    break;
                case completed:
                    currentStageHeight = smallerStageHeight;
                    // A completed stage is last only when no stage is current, and it then gets
                    // the plain completed image.
                    resourceID = firstElement ? R.drawable.stage_one_completed : R.drawable.stage_completed;
                    break;
                // Unreachable with the three enum values. A zero height would hide such a stage.
                default:
                    currentStageHeight = 0;
                    break;
            }

            // Set up the layout parameters and other top-level view characteristics.
            stageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                    LinearLayout.LayoutParams.MATCH_PARENT));
            // The fixed height replaces the MATCH_PARENT height, while the width stays
            // MATCH_PARENT.
            stageView.getLayoutParams().height = currentStageHeight;

            // Set the actual elements of the view that we need.
            stageView.mStageTitle.setText(mStageTitles.get(idx));
            // Non-current titles fill the row's height and are centred, so the text sits in the
            // middle of the shorter row.
            if (!enableStageTitle) {
                stageView.mStageTitle.setHeight(currentStageHeight);
                stageView.mStageTitle.setGravity(Gravity.CENTER);
            }
            stageView.mStageDescription.setText(mStageDescriptions.get(idx));
            stageView.mStageDescription.setVisibility(singleVisibility);
            stageView.mStageImage.setImageResource(resourceID);

            // Set up special stage views that we might need.
            int topPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
            // topPadding is 10 dp in pixels for the current display density, e.g. 20 px at density
            // 2.
            if (firstElement) {
                if (enableStageTitle) {
                    stageView.mStageImage.setPadding(0, topPadding, 0, 0);
                } else {

                    // Integer division, so a 163 px row gets 81 px of padding and the image starts
                    // about halfway down.
                    stageView.mStageImage.setPadding(0, currentStageHeight / 2, 0, 0);
                }
            }
            if (enableStageTitle) {
                stageView.setBackgroundColor(getResources().getColor(R.color.HomeStageViewCurrentBlue));
            }
            // setPadding replaces all four sides. A single stage therefore loses the top padding
            // set above and keeps only this bottom padding.
            if (lastElement) {
                stageView.mStageImage.setScaleType(ImageView.ScaleType.CENTER);
                if (enableStageTitle) {
                    stageView.mStageImage.setPadding(0, 0, 0, currentStageHeight / 2);
                } else {
                    stageView.mStageImage.setPadding(0, 0, 0, topPadding);
                }
            }

            // Finally, add the stage view to the stage view layout.
            mHomeStageLayout.addView(stageView);
        }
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
        void pushToNextSteps();

        void showFAQ();

        void takeAdditionalPhotos();
    }
}
