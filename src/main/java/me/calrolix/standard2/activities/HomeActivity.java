/*
 * Runs the signed-in home screen: a header, a drawer menu and one fragment container that shows
 * either the claim list or a single claim-detail screen. onCreate binds the views, and onResume
 * fetches assignments from the API and stores them in the shared app, then determineHomeFragment
 * picks a screen from the current assignment's claim flags and action status. The hosted fragments
 * call back through their listener interfaces to open FAQs, the camera, estimate email, print and
 * PDF views, feedback and preferences. Results of started activities return through
 * onActivityResult, matched on the RESULT_ request codes. State shared across these paths is
 * mLoginLaunch, isMultiple and the app-level current assignment and notified assignment id.
 */
package me.calrolix.standard2.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rollbar.android.Rollbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import me.calrolix.camera.activities.CameraActivity;
import me.calrolix.camera.models.Overlay;
import me.calrolix.eventqueue.BaseEvent;
import me.calrolix.mobile.sdk.networking.PhotoManager;
import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.standard2.R;
import me.calrolix.standard2.custom_views.HomeHeaderView;
import me.calrolix.standard2.custom_views.MenuView;
import me.calrolix.standard2.dialogs.EstimateDialog;
import me.calrolix.standard2.fragments.home.ClaimDetailBaseFragment;
import me.calrolix.standard2.fragments.home.ClaimFragment;
import me.calrolix.standard2.fragments.home.EstimateFragment;
import me.calrolix.standard2.fragments.home.FAQFragment;
import me.calrolix.standard2.fragments.home.HomeInProgressFragment;
import me.calrolix.standard2.fragments.home.PendingLiabilityFragment;
import me.calrolix.standard2.fragments.home.SupplementInfoFragment;
import me.calrolix.standard2.fragments.preferences.PreferencesFragment;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.networking.CustomerUser;
import me.calrolix.standard2.networking.FAQ;
import me.calrolix.standard2.utilities.PreferencesBaseActivity;
import me.calrolix.standard2.utilities.SharedPrefManager;
import me.calrolix.standard2.utilities.SnapCallbacks;
import me.calrolix.standard2.utilities.CalrolixStandardApp;
import me.calrolix.standard2.utilities.UserFlow;

/**
 * Implements the listener interface of each hosted fragment, so every fragment action comes back
 * here to be routed. Several differently named callbacks lead to the same push method.
 */
public class HomeActivity extends PreferencesBaseActivity implements HomeInProgressFragment.OnFragmentInteractionListener,
                                                                    ClaimFragment.OnFragmentInteractionListener,
                                                                    PreferencesFragment.OnFragmentInteractionListener,
                                                                    SupplementInfoFragment.OnFragmentInteractionListener,
                                                                    PendingLiabilityFragment.OnFragmentInteractionListener,
                                                                    EstimateFragment.OnFragmentInteractionListener,
                                                                    FAQFragment.OnFragmentInteractionListener {

    public static final String CONTACT_EMAIL_PARAM          = "CONTACT_EMAIL_PARAM";
    /**
     * When this boolean extra is true at creation, the "something went wrong" popup is shown once
     * on top of whatever screen was picked.
     */
    public static final String EXTRA_HOME_WRONG_BEHAVIOR    = "EXTRA_HOME_WRONG_BEHAVIOR";
    /**
     * Read only in onCreate. When true, the first refresh in onResume fetches assignments and
     * lands on the claim list rather than on a detail screen.
     */
    public static final String EXTRA_HOME_LOGIN_LAUNCH      = "EXTRA_HOME_LOGIN_LAUNCH";
    /**
     * Put as true on the intents for the VIN, photo-set and new-inspection screens that this
     * activity starts.
     */
    public static final String EXTRA_HOME_ACTIVATION_FLAG   = "EXTRA_HOME_ACTIVATION_FLAG";


    private HomeHeaderView      mHeaderView;
    private TextView            mTitleLabel, mClaimLabel, mClaimNumberLabel;
    private LinearLayout        mSingleClaimView;
    private ImageButton         mMenuButton, mRightButton;
    private DrawerLayout        mDrawer;
    private MenuView            mMenu;
    private EstimateDialog      mEstimateDialog;

    /**
     * True when more than one assignment was stored at creation. It is only passed to
     * configureHeaderView, where it is boxed to Boolean, so true and false both take the
     * claim-number header branch.
     */
    private boolean             isMultiple = false;
    /**
     * Stays true until the first successful refresh, viewClaim, or a claim-list fetch clears it.
     * While true, onResume always refreshes, and saving preferences returns to the list.
     */
    private boolean             mLoginLaunch = false;

    /**
     * These three values are request codes given to startActivityForResult and matched against
     * requestCode in onActivityResult; they are not result codes.
     */
    public static final int     RESULT_ADDITIONAL_ESTIMATE_EMAIL = 3;
    public static final int     RESULT_FEEDBACK_RATING           = 5;
    public static final int     RESULT_TIED_ASSIGNMENT           = 10;


    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // TAG is set before any setup step below can log.
        TAG = "HomeActivity";

        mContainerID = R.id.homeFragment;

        // Header and menu views must be bound first, because configureHeaderView and showMenuAlert
        // dereference the labels, mMenuButton and mMenu without null checks.
        setupHeaderView();
        setupMenu();
        setUpUploadProgressView();

        if (getIntent().hasExtra(EXTRA_HOME_LOGIN_LAUNCH)) {
            mLoginLaunch = getIntent().getBooleanExtra(EXTRA_HOME_LOGIN_LAUNCH, false);
        }


        // On a login launch only the claims title is set here. The fragment itself waits for the
        // fetch in onResume, which shows the list once assignments arrive.
        if (mLoginLaunch) {
            configureHeaderView(R.string.claims_label_header);
        } else if (sharedApp().getAllAssignments() != null) {

            // For example, three stored assignments give true and a single one gives false.
            isMultiple = sharedApp().getAllAssignments().size() > 1;

            // When the stored list is null and this is not a login launch, no fragment is placed
            // here.
            determineHomeFragment();
        }

        if (getIntent().getBooleanExtra(EXTRA_HOME_WRONG_BEHAVIOR, false)) {
            showSomethingWentWrongPopup();
        }

        // Allows vector drawables from resources on older platform versions through the support
        // library.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_ADDITIONAL_ESTIMATE_EMAIL) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful return from the email screen opens it again, so the user can send
                // the estimate to another address.
                pushToEmailEstimate();
            }
        } else if (requestCode == RESULT_FEEDBACK_RATING) {
            if (resultCode == Activity.RESULT_OK) {
                // data is read only on RESULT_OK. Only the estimate screen has the button this
                // flag hides.
                boolean hideButton = data.getBooleanExtra(FeedbackActivity.EXTRA_DONE_RATING, false);

                Fragment topFragment = getTopFragment();
                if (topFragment instanceof EstimateFragment) {
                    ((EstimateFragment) topFragment).hideNextButton(hideButton);
                }
            }
        } else if (requestCode == RESULT_TIED_ASSIGNMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // A new inspection that returned OK routes on the current assignment, the same as
                // a tapped notification.
                routeClaimAction();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the one right after onCreate. This is how a login launch
        // gets its first assignment list.
        checkForClaimListAndRefresh();
    }

    /**
     * Starts an assignment refresh when the claim list or a detail screen is on top, or on a login
     * launch. Returns whether the list was on top at call time, which is not tied to the outcome
     * of the fetch. pushToAllClaims uses that return value to choose between an in-place refresh
     * and pushing the list.
     */
    private boolean checkForClaimListAndRefresh() {

        boolean isInClaimListView       = getTopFragment() instanceof ClaimFragment;
        boolean isInClaimDetailView     = getTopFragment() instanceof ClaimDetailBaseFragment;

        // From any other screen, such as preferences or FAQs, no request is made and nothing
        // changes.
        if (isInClaimListView || isInClaimDetailView || mLoginLaunch) {

            showLoadingDialog();

            CustomerUser user = sharedApp().getLoggedInUser();

            sharedApp().getAPI().fetchAssignments(user.authentication_token, new CalrolixAPI.Callback<ArrayList<Assignment>>() {
                @Override
                public void onSuccess(ArrayList<Assignment> value, int code) {
                    sharedApp().setAllAssignments(value);

                    // Only the non-login path dismisses the dialog and reloads the existing list.
                    // The login path clears the flag, so later resumes refresh only when the top
                    // fragment qualifies, and it then pushes the list.
                    if (!mLoginLaunch) {
                        dismissLoadingDialog();

                        // The flag was captured before the request was sent, and the top fragment
                        // is read again here for the cast.
                        if (isInClaimListView) {
                            ((ClaimFragment) getTopFragment()).initializeAssignmentList();
                        }
                    } else {
                        mLoginLaunch = false;

                        showClaims();
                    }

                    // A positive id means a push notification named an assignment that has not
                    // been handled yet.
                    if (sharedApp().getNotifiedAssignmentId() > 0) {
                        if (isInClaimDetailView) {
                            // On the detail screen of a different assignment the notification is
                            // left pending and the id is not reset. For example, viewing 12 with
                            // 40 notified returns here and keeps 40 for a later refresh.
                            if (sharedApp().getCurrentAssignment().id != sharedApp().getNotifiedAssignmentId()) {
                                return;
                            }
                        }

                        // Selects and routes the notified assignment, then recomputes the menu
                        // alert from the new list.
                        setCurrentAssignment(value, sharedApp().getNotifiedAssignmentId());

                        showClaimNotificationIfNecessary();

                        // -1 marks the notification as handled, so the next resume routes nothing.
                        sharedApp().setNotifiedAssignmentId(-1);
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    showNetworkAlert();
                }

                @Override
                public void onError(String msg) {
                    showNetworkAlert();
                }
            });
        }

        return isInClaimListView;
    }

    /**
     * Reloads all assignments, then routes to assignmentId. If it is not in the result, nothing is
     * routed, but the menu alert is still recomputed.
     */
    private void fetchAssignment(final long assignmentId) {
        CustomerUser user = sharedApp().getLoggedInUser();

        showLoadingDialog();

        sharedApp().getAPI().fetchAssignments(user.authentication_token, new CalrolixAPI.Callback<ArrayList<Assignment>>() {
            @Override
            public void onSuccess(ArrayList<Assignment> value, int code) {
                dismissLoadingDialog();
                sharedApp().setAllAssignments(value);
                setCurrentAssignment(value, assignmentId);

                showClaimNotificationIfNecessary();
            }

            @Override
            public void onFailure(int code, String msg) {
                showNetworkAlert();
            }

            @Override
            public void onError(String msg) {
                showNetworkAlert();
            }
        });
    }


    /**
     * Sets the menu alert when any stored assignment needs photos. The loop stops at the first
     * PHOTO_NEEDED. A null list returns before showMenuAlert, so the icon keeps its previous
     * state.
     */
    private void showClaimNotificationIfNecessary() {

        ArrayList<Assignment> assignmentList = sharedApp().getAllAssignments();

        if (assignmentList == null) {
            return;
        }

        boolean showAlert = false;

        for (Assignment assignment : assignmentList) {
            Assignment.AssignmentActionStatus status = assignment.getActionStatus();

            if (status == Assignment.AssignmentActionStatus.PHOTO_NEEDED) {
                showAlert = true;
                break;
            }
        }

        showMenuAlert(showAlert);
    }

    /**
     * Changes the header menu icon and the drawer's claims alert together, so the two always
     * match.
     */
    private void showMenuAlert(boolean show) {
        if (show) {
            mMenuButton.setImageResource(R.drawable.menu_alert_blue);
        } else {
            mMenuButton.setImageResource(R.drawable.menu_blue);
        }

        mMenu.showClaimsAlertView(show);
    }

    /**
     * Every assignment whose id matches is stored as current and routed, so duplicate ids would
     * route more than once. When nothing matches, nothing changes.
     */
    private void setCurrentAssignment(ArrayList<Assignment> assignments, long assignmentId) {

        for (Assignment assignment : assignments) {
            if (assignment.id == assignmentId) {

                sharedApp().setCurrentAssignment(assignment);

                routeClaimAction();
            }
        }
    }

    /**
     * Needs a non-null current assignment. PHOTO_NEEDED opens an activity, VIN entry when the
     * status code is SUBMIT_VIN and the requested photo set otherwise. Any other action status
     * rebuilds the home fragment.
     */
    private void routeClaimAction() {

        Assignment assignment = sharedApp().getCurrentAssignment();

        if (assignment.getActionStatus() == Assignment.AssignmentActionStatus.PHOTO_NEEDED) {

            if (assignment.getStatusCode() == Assignment.AssignmentStatusCode.SUBMIT_VIN) {
                pushToEnterVin();
            } else {
                pushToRequestedPhotos(assignment);
                sharedApp().snapInfo(BaseEvent.DefaultLogTag.USER_ENTRY_FLOW, UserFlow.REQUESTED_PHOTOS);
            }

        } else {
            determineHomeFragment();
        }
    }

    private void pushToEnterVin() {
        Intent intent = new Intent(HomeActivity.this, VinActivity.class);
        intent.putExtra(EXTRA_HOME_ACTIVATION_FLAG, true);

        startActivity(intent);
    }

    private void pushToRequestedPhotos(Assignment assignment) {
        Intent intent = new Intent(HomeActivity.this, PhotoSetActivity.class);
        intent.putExtra("photo_set_activity_assignment", assignment);
        intent.putExtra(EXTRA_HOME_ACTIVATION_FLAG, true);

        startActivity(intent);
    }

    /**
     * The runtime type of the argument picks the header. A Boolean, of either value, shows the
     * current claim number. A String sets literal text, and an Integer is used as a string
     * resource id; an int literal such as R.string.claims_label_header autoboxes to Integer. Any
     * other type shows the title with its old text. A null header or argument changes nothing.
     */
    private void configureHeaderView(Object type) {
        if (mHeaderView != null && type != null) {
            if (type instanceof Boolean) {
                mTitleLabel.setVisibility(View.GONE);

                Assignment assignment = sharedApp().getCurrentAssignment();

                // With no current assignment the title is hidden, but the claim row keeps its
                // previous visibility.
                if (assignment != null) {
                    mClaimNumberLabel.setText(assignment.claimNumber);
                    mSingleClaimView.setVisibility(View.VISIBLE);
                }
            } else {
                if (type instanceof String) {
                    mTitleLabel.setText((String) type);
                } else if (type instanceof Integer) {
                    mTitleLabel.setText((int) type);
                }

                mTitleLabel.setVisibility(View.VISIBLE);
                mSingleClaimView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setupHeaderView() {

        mHeaderView = (HomeHeaderView) findViewById(R.id.headerView);

        // The labels and buttons are looked up inside the header view, not the whole layout.
        mSingleClaimView    = (LinearLayout) mHeaderView.findViewById(R.id.singleClaimView);

        mTitleLabel         = (TextView) mHeaderView.findViewById(R.id.headerTitleLabel);
        mClaimLabel         = (TextView) mHeaderView.findViewById(R.id.homeClaimLabel);
        mClaimNumberLabel   = (TextView) mHeaderView.findViewById(R.id.homeClaimNumberLabel);

        mRightButton         = (ImageButton) mHeaderView.findViewById(R.id.phoneButton);
        mMenuButton          = (ImageButton) mHeaderView.findViewById(R.id.menuButton);

        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoneModal();
            }
        });

        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });

        // Must run after the labels above are bound, because it sets their fonts.
        setTypefaces();
    }

    private void setTypefaces() {

        // Both fonts are read from fields on the application object, which requires the
        // application to be a CalrolixStandardApp.
        Typeface mQuicksandRegular = ((CalrolixStandardApp) getApplication()).mQuicksandRegular;
        Typeface mQuicksandBold = ((CalrolixStandardApp) getApplication()).mQuicksandBold;

        mTitleLabel.setTypeface(mQuicksandRegular);
        mClaimLabel.setTypeface(mQuicksandBold);
        mClaimNumberLabel.setTypeface(mQuicksandRegular);
    }

    private void setupMenu() {
        mDrawer = (DrawerLayout) findViewById(R.id.home_drawer);
        mMenu   = (MenuView) findViewById(R.id.menuDrawer);

        // Listeners go on views exposed as fields of MenuView. Terms closes the drawer here, while
        // the other entries close it inside their push methods.
        mMenu.mMenuDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawer(mMenu);
            }
        });

        mMenu.mMenuTermsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawer.closeDrawer(mMenu);
                showTermsAndService();
            }
        });

        mMenu.mMenuNewInspectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushToNewInspection();
            }
        });

        mMenu.mMenuClaimsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushToAllClaims();
            }
        });

        mMenu.mMenuNotificationsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushToPreferences();
            }
        });

        mMenu.mMenuFAQLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushToFAQ();
            }
        });

        mMenu.mMenuLogOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutUser();
            }
        });
    }

    private void showMenu() {
        mDrawer.openDrawer(mMenu);
    }

    /**
     * The header, menu alert and claim list come first, so a detail screen is pushed on top of the
     * list. After that, a missing claim stays on the list. A claim without canViewEstimate goes to
     * pending liability whatever its status. IN_PROGRESS goes to in-progress. READY goes to
     * supplement info while that preference is set, and to the estimate otherwise. Any other
     * status, PHOTO_NEEDED for example, stays on the list.
     */
    private void determineHomeFragment() {

        configureHeaderView(isMultiple);

        showClaimNotificationIfNecessary();

        showClaims();

        Assignment assignment = sharedApp().getCurrentAssignment();

        if ( assignment != null) {
            if (assignment.claim == null) {
                return;
            }

            Assignment.AssignmentActionStatus status = assignment.getActionStatus();

            if (!assignment.claim.canViewEstimate) {
                showPendingLiability();
            } else if (status == Assignment.AssignmentActionStatus.IN_PROGRESS) {

                showHomeInProgress();
            } else if (status == Assignment.AssignmentActionStatus.READY) {

                if (SharedPrefManager.getPrefsShowSupplementInfoKey()) {
                    showSupplementInfo();
                } else {
                    showClaimEstimate();
                }
            }
        }
    }

    /**
     * Each show method below pushes its fragment, then sets the header and the upload bar for it.
     * startNewFragment returns early when the same class is already on top, and the header is
     * still reapplied.
     */
    private void showHomeInProgress() {
        Fragment inProgress = HomeInProgressFragment.newInstance();

        startNewFragment(inProgress);

        configureHeaderView(isMultiple);

        configureUploadProgressView(View.VISIBLE);
    }

    private void showPendingLiability() {
        Fragment pendingLiability = PendingLiabilityFragment.newInstance();

        startNewFragment(pendingLiability);

        configureHeaderView(isMultiple);

        configureUploadProgressView(View.VISIBLE);
    }

    private void showSupplementInfo() {
        Fragment supplement = SupplementInfoFragment.newInstance();

        startNewFragment(supplement);

        configureHeaderView(R.string.home_supplement_label_header);

        configureUploadProgressView(View.VISIBLE);
    }

    private void showClaims() {
        Fragment claims = ClaimFragment.newInstance();

        startNewFragment(claims);

        configureHeaderView(R.string.claims_label_header);

        configureUploadProgressView(View.VISIBLE);
    }

    private void showClaimEstimate() {
        Fragment claimEstimate = EstimateFragment.newInstance();

        startNewFragment(claimEstimate);

        configureHeaderView(isMultiple);

        configureUploadProgressView(View.VISIBLE);

        // Removes stored photos for this claim once the estimate is shown. The current assignment
        // and its claim must be non-null; showEstimate reaches this without the claim check that
        // determineHomeFragment makes.
        PhotoManager.getInstance().removeAllPhotos(this, sharedApp().getCurrentAssignment().claim.id, true);
    }

    /**
     * Does nothing when the top fragment already has the same class, so a refresh never stacks a
     * duplicate screen. Otherwise, unless the claim list is on top, the whole back stack is popped
     * (a null name with POP_BACK_STACK_INCLUSIVE pops every entry). This keeps at most one screen
     * above the list, and moving between detail screens replaces rather than stacks. The second
     * argument is true for every fragment except ClaimFragment. Pending transactions run first,
     * so the top fragment is the one that a just-pushed screen leaves.
     */
    private void startNewFragment(Fragment nextFragment) {
        mFragmentManager.executePendingTransactions();
        Fragment topFragment = getTopFragment();

        if (topFragment != null) {
            if (nextFragment.getClass() == topFragment.getClass()) {
                return;
            }
        }

        if (topFragment != null) {
            if (!(topFragment instanceof ClaimFragment)) {
                mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        startNewFragment(nextFragment, !(nextFragment instanceof ClaimFragment));
    }

    /**
     * The result comes back as RESULT_TIED_ASSIGNMENT and routes the current assignment when OK.
     */
    private void pushToNewInspection() {
        mDrawer.closeDrawer(mMenu);

        Intent intent = new Intent(HomeActivity.this, MainActivity.class);
        intent.putExtra(EXTRA_HOME_ACTIVATION_FLAG, true);

        startActivityForResult(intent, RESULT_TIED_ASSIGNMENT);
    }

    /**
     * With the list on top, the call refreshes it in place and returns true, so nothing is pushed.
     * With a detail screen on top, a fetch starts and also returns false, so the list is pushed
     * and the alert cleared at once, before the fetch completes.
     */
    private void pushToAllClaims() {
        mDrawer.closeDrawer(mMenu);

        if (!checkForClaimListAndRefresh()) {
            showClaims();

            showMenuAlert(false);
        }
    }

    /**
     * Starts preferences with the user's text, push and email flags, and hides the upload bar,
     * which canDisplayProgressUploadBar does not allow for this screen.
     */
    @Override
    protected void pushToPreferences() {
        mDrawer.closeDrawer(mMenu);

        CalrolixStandardApp app = (CalrolixStandardApp) getApplication();

        CustomerUser user = app.getLoggedInUser();

        Fragment fragment = PreferencesFragment.newInstance(user.send_text_message, user.send_push_notification, user.send_email);
        startNewFragment(fragment);

        configureHeaderView(R.string.preferences_settings_label_header);
        configureUploadProgressView(View.GONE);
    }

    private void pushToFAQ() {
        mDrawer.closeDrawer(mMenu);

        Assignment assignment = sharedApp().getCurrentAssignment();

        // With no current assignment, a null list is fetched first and this method runs again on
        // success; the return below keeps the screen from opening early. A non-empty list supplies
        // its first entry. An empty list leaves the assignment null, and null is stored as
        // current.
        if (assignment == null) {
            if (sharedApp().getAllAssignments() == null) {
                showLoadingDialog();

                sharedApp().getAPI().fetchAssignments(sharedApp().getLoggedInUser().authentication_token, new CalrolixAPI.Callback<ArrayList<Assignment>>() {
                    @Override
                    public void onSuccess(ArrayList<Assignment> value, int code) {
                        dismissLoadingDialog();
                        sharedApp().setAllAssignments(value);

                        dismissLoadingDialog();

                        pushToFAQ();
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // On failure only the dialog is closed, and the FAQ screen is not opened.
                        dismissLoadingDialog();
                    }

                    @Override
                    public void onError(String msg) {
                        dismissLoadingDialog();
                    }
                });

                return;
            } else if (sharedApp().getAllAssignments().size() > 0) {
                assignment = sharedApp().getAllAssignments().get(0);
            }

            sharedApp().setCurrentAssignment(assignment);
        }

        ArrayList<FAQ> faqs;

        if (assignment != null) {

            // Collect the stored rating of each FAQ for this assignment
            Map<Integer, Boolean> assignmentRatings = new HashMap<>();
            for (FAQ.FAQRatingInfo rInfo : assignment.faqRatings) {
                Boolean rating = rInfo.isRating();

                if (rating != null) {
                    assignmentRatings.put(rInfo.getFaqId(), rating);
                }
            }

            // Apply the stored ratings to the FAQs
            for (FAQ faq : assignment.faqs) {
                if (assignmentRatings.containsKey(faq.getId())) {
                    boolean wasHelpful = assignmentRatings.get(faq.getId());
                    faq.setRating(wasHelpful ? FAQ.FAQRating.HELPFUL : FAQ.FAQRating.NOT_HELPFUL);
                }
            }


            // An empty FAQ list still opens the screen; it is only reported to Rollbar as a
            // warning.
            if (assignment.faqs.size() <= 0) {
                Rollbar.reportMessage(String.format("No FAQs found for assignment ID: %d", assignment.id), "warning");
            }

            faqs = assignment.faqs;
        } else {
            // Without any assignment the FAQ screen opens with an empty list.
            faqs= new ArrayList<>();

            Rollbar.reportMessage("Assignment not found for FAQs?", "warning");
        }

        Fragment fragment = FAQFragment.newInstance(faqs);
        startNewFragment(fragment);

        configureHeaderView(R.string.faqs_label_header);
        configureUploadProgressView(View.GONE);
    }

    private void logoutUser() {
        // Asks for confirmation first. The negative button has no listener and only closes the
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_logout_header_label)
                .setMessage(R.string.menu_logout_confirm_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mDrawer.closeDrawer(mMenu);
                        sharedApp().cleanUpAndLogout();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * This and several differently named callbacks below, such as showFAQs, pushToSupplementFAQ
     * and pushToFAQs, all land on pushToFAQ.
     */
    @Override
    public void showFAQ() {
        pushToFAQ();
    }

    @Override
    public void takeAdditionalPhotos() {
        pushToAdditionalPhotosCamera();
    }

    /**
     * The camera adapter is set statically before the activity starts. Each approved photo is
     * passed to handleAdditionalPhotoData as a URI string, and camera events are forwarded to the
     * app's event logging.
     */
    private void pushToAdditionalPhotosCamera() {
        Intent intent = new Intent(HomeActivity.this, CameraActivity.class);

        SnapCallbacks.loadCameraIntent(intent);

        intent.putExtra("EXTRA_PHOTOSET_NAME_CAMERA_ACTIVITY", ADDITIONAL_SET_TITLE);
        intent.putExtra("EXTRA_ADDITIONAL_PHOTOS_MODE_CAMERA_ACTIVITY", true);
        // This passes a color resource id, not a resolved color value.
        intent.putExtra("CAMERA_BUTTON_COLOR_EXTRA", R.color.themeAppMainColor);

        CameraActivity.setAdapter(new CameraActivity.CameraAdapter() {
            @Override
            public void onPhotoApproved(Uri photoUri, Overlay ol) {
                String uriString = photoUri.toString();

                handleAdditionalPhotoData(uriString);
            }

            @Override
            public void onAllPhotoFinished() { }

            @Override
            public void onCameraEventEmitted(String name, Long value) {
                sharedApp().snapInfo(name, value);
            }

            @Override
            public void onCameraExit() { }
        });

        startActivity(intent);

        sharedApp().snapInfo(BaseEvent.DefaultLogTag.USER_ENTRY_FLOW, UserFlow.PHOTOS);
    }

    static final String ADDITIONAL_SET_TITLE = "Additional Photos";

    /**
     * Needs a current assignment with a claim. Each photo is queued in PhotoManager under the
     * returned key, and an upload is requested for the whole claim right away, once per approved
     * photo.
     */
    private void handleAdditionalPhotoData(final String photoUri) {
        int claimId = sharedApp().getCurrentAssignment().claim.id;
        String key = PhotoManager.getInstance().addUserDrivenPhotoToBeUploaded(this, claimId, photoUri);
        sharedApp().getAPI().uploadPhotos(sharedApp().getLoggedInUser().authentication_token, claimId);

        Log.d(TAG, "Added user additional photo to photo manager with key: " + key);
    }

    // claim view fragment listener actions

    @Override
    public void viewClaim(Assignment assignment) {
        // Clearing the flag means that saving preferences later rebuilds the home fragment instead
        // of returning to the list.
        mLoginLaunch = false;

        sharedApp().setCurrentAssignment(assignment);

        // The assignment is set before the fetch, so it is already current while the request runs;
        // the fetch then replaces it with the fresh copy and routes.
        fetchAssignment(assignment.id);
    }

    // preferences listener actions

    @Override
    protected void postSavePreferences() {

        if (mLoginLaunch) {
            showClaims();
        } else {
            determineHomeFragment();
        }
    }

    @Override
    public void callPendingLiability() {
        Fragment fragment = getTopFragment();

        // The flow name comes from the top fragment's class, so a fragment must be on top when
        // this runs.
        UserFlow flow = UserFlow.flowName(fragment.getClass());

        showPhoneModal(flow, true);
    }

    @Override
    public void showFAQs() {
        showFAQ();
    }

    @Override
    public void pushToPendingLiabilityAdditionalPhotos() {
        pushToAdditionalPhotosCamera();
    }

    @Override
    public void showEstimate() {
        // Clearing the preference sends later READY rebuilds straight to the estimate, skipping
        // supplement info.
        SharedPrefManager.setPrefsShowSupplementInfoKey(false);

        showClaimEstimate();
    }

    @Override
    public void pushToSupplementFAQ() {
        showFAQ();
    }

    @Override
    public void pushToFAQs() {
        pushToFAQ();
    }

    @Override
    public void emailEstimate() {
        pushToEmailEstimate();
    }

    private void pushToEmailEstimate() {
        Intent intent = new Intent(HomeActivity.this, EmailEstimateActivity.class);
        // Requires a current assignment whose claim and estimate are non-null.
        intent.putExtra("EXTRA_ESTIMATE_ID", sharedApp().getCurrentAssignment().claim.estimate.id);
        startActivityForResult(intent, RESULT_ADDITIONAL_ESTIMATE_EMAIL);
    }

    /**
     * Appended to the app name with no separator to form the print job name.
     */
    public static final String PRINT_JOB_NAME = "Estimate Document";

    /**
     * The print framework needs API 19. onLayout reports a document with an unknown page count and
     * asks for a write. onWrite then copies the whole file into the destination, whatever pages
     * were requested, and reports ALL_PAGES.
     */
    @Override
    @TargetApi(19)
    public void printEstimate(final File fd, final String fileName) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = new PrintDocumentAdapter() {
            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                InputStream input = null;
                OutputStream output = null;

                try {
                    input = new FileInputStream(fd);
                    output = new FileOutputStream(destination.getFileDescriptor());

                    byte[] buf = new byte[1024];
                    int bytesRead;

                    // read returns -1 at end of file. For a 2500-byte file the loop writes 1024,
                    // 1024 and 452 bytes, then stops.
                    while ((bytesRead = input.read(buf)) > 0) {
                        output.write(buf, 0, bytesRead);
                    }

                    callback.onWriteFinished(new PageRange[] {
                            PageRange.ALL_PAGES
                    });
                } catch (FileNotFoundException ee){
                    Log.e("Error: ", ee.getMessage());
                    // Each failure is reported to the framework through onWriteFailed, so the
                    // print job ends instead of waiting.
                    callback.onWriteFailed(ee.getMessage());
                }catch (Exception e) {
                    Log.e("Error: ", e.getMessage());
                    callback.onWriteFailed(e.getMessage());
                } finally {
                    try {
                        if (input != null) {
                            input.close();
                        }
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
                if (cancellationSignal.isCanceled()) {
                    callback.onLayoutCancelled();
                    return;
                }

                PrintDocumentInfo info = new PrintDocumentInfo.Builder(fileName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build();

                // true marks the layout as changed, which makes the framework call onWrite.
                callback.onLayoutFinished(info, true);
            }
        };

        // Null attributes let the print dialog supply its defaults.
        printManager.print(getString(R.string.app_name) + PRINT_JOB_NAME, printAdapter, null);
    }

    @Override
    public void viewEstimatePDF(File f) {
        // The dialog is kept in a field and replaced each time a PDF is viewed.
        mEstimateDialog = new EstimateDialog(this, R.style.OverlayDialogStyle, f);
        mEstimateDialog.show();
    }

    @Override
    public void pushToNextSteps() {
        // The result returns as RESULT_FEEDBACK_RATING, where the estimate's next button may be
        // hidden.
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivityForResult(intent, RESULT_FEEDBACK_RATING);
    }

    /**
     * Sends ratings in two steps: initializing the filtered FAQ ids, then updating the ratings,
     * which starts only after the first step succeeds. A missing user or token, or an empty id
     * filter, sends nothing even when ratings exist. Every failure is only logged.
     */
    @Override
    public void onLeavingFAQs(Set<Integer> faqIdsFilter, final Set<FAQ.FAQRatingInfo> faqRatingInfoSet) {
        CustomerUser user = sharedApp().getLoggedInUser();
        if (user == null) {
            return;
        }

        final String authToken = user.authentication_token;
        if (authToken == null) {
            return;
        }

        if (faqIdsFilter.size() <= 0) {
            return;
        }

        final long assignmentId = sharedApp().getCurrentAssignmentId();

        // Rating would not get posted until this completes
        sharedApp().getAPI().initializeFAQRating(authToken, assignmentId, faqIdsFilter, new CalrolixAPI.Callback<Void>() {
            @Override
            public void onSuccess(Void value, int code) {
                sharedApp().getAPI().updateFAQRating(authToken, assignmentId, faqRatingInfoSet, new CalrolixAPI.Callback<Void>() {
                    @Override
                    public void onSuccess(Void value, int code) {
                        Log.d("FAQ RATING", "Submit FAQs Rating successfully");
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.e("FAQ RATING", "Fail to submit FAQs Rating.");
                    }

                    @Override
                    public void onError(String msg) {
                        Log.e("FAQ RATING", "Fail to submit FAQs Rating.");
                    }
                });
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.e("FAQ RATING", "Fail to submit FAQs Rating.");
            }

            @Override
            public void onError(String msg) {
                Log.e("FAQ RATING", "Fail to submit FAQs Rating.");
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back on the list sends the app to the background rather than finishing. Elsewhere it
        // restores the claims title, matching the list that determineHomeFragment places beneath
        // detail screens, and asks for the upload bar again, which FAQs and notifications hid.
        if (getTopFragment() instanceof ClaimFragment) {
            Intent intent = CalrolixStandardApp.moveAppToBackgroundIntent();

            startActivity(intent);
        } else {
            super.onBackPressed();

            configureHeaderView(R.string.claims_label_header);

            configureUploadProgressView(View.VISIBLE);
        }
    }

    @Override
    public void topButtonPressed() {
        // After the base handling, the current assignment is reloaded and routed, except while
        // preferences are being saved.
        super.topButtonPressed();

        if (!mSavingPreferences) {
            fetchAssignment(sharedApp().getCurrentAssignmentId());
        }
    }

    /**
     * The upload bar is allowed only on the claim list and the in-progress, pending-liability and
     * estimate screens. Supplement info, preferences and FAQs return false.
     */
    @Override
    protected boolean canDisplayProgressUploadBar() {
        Fragment fragment = getTopFragment();

        return fragment instanceof ClaimFragment ||
                fragment instanceof HomeInProgressFragment ||
                fragment instanceof PendingLiabilityFragment ||
                fragment instanceof EstimateFragment;
    }
}
