/*
 * Base activity that gives its subclasses one fragment container, a shared loading dialog,
 * EventBus registration and a set of ready-made dialogs. Lifecycle callbacks keep mIsInForeground
 * in step with the activity state, and startNewFragment refuses to commit while it is false.
 * onResume registers with EventBus; onPause unregisters, dismisses the loading dialog and cancels
 * the API's current call when that call is cancelable. Failures go to the container's top fragment
 * when it extends FailureBaseFragment. A session expiration event from the API shows a pop-up
 * whose button logs the user out.
 */
package me.calrolix.standard2.utilities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import me.calrolix.eventqueue.BaseEvent;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.activities.WebViewActivity;
import me.calrolix.standard2.dialogs.UtilityDialog;
import me.calrolix.standard2.fragments.photos.PhotoReviewFragment;
import me.calrolix.standard2.networking.StandardAPI;
import me.calrolix.standard2.networking.StandardEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * Abstract activity class used to pull together useful methods between activities.
 */
public class AbstractCompatActivity extends AppCompatActivity implements
        UtilityDialog.OnDialogInteractionListener {

    protected final static int PERMISSION_REQUEST_CAMERA = 0;
    protected final static int PERMISSION_REQUEST_STORAGE = 1;
    protected final static int PERMISSION_REQUEST_BOTH = 2;
    /**
     * Request code passed to ActivityCompat.requestPermissions in requestPermissions, so the
     * permission result callback arrives with 110.
     */
    protected final int REQUEST_CODE_MULTIPLE_PERMISSIONS = 110;
    protected FragmentManager mFragmentManager;
    /**
     * View ID of the container whose fragment startNewFragment replaces and getTopFragment reads;
     * nothing here assigns it, so it stays 0 until a subclass sets it.
     */
    protected int mContainerID;
    /**
     * Built from the runtime class, so each subclass logs under its own simple name.
     */
    protected String TAG = this.getClass().getSimpleName();
    /**
     * Created once in onCreate and reused by showLoadingDialog and dismissLoadingDialog, so those
     * calls need onCreate to have run first.
     */
    private AlertDialog mLoadingDialog;
    protected boolean mShowingFailure = false;
    /**
     * True from onResume or onActivityResult until onPause or onSaveInstanceState.
     * startNewFragment does nothing while it is false, because a fragment commit after the state
     * is saved throws IllegalStateException.
     */
    protected boolean mIsInForeground = true;


    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getSupportFragmentManager();
        // The loading dialog gets no title and a transparent window background, so only the
        // inflated loading_dialog layout is visible, and touches outside it do not cancel it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(getLayoutInflater().inflate(R.layout.loading_dialog, null));
        mLoadingDialog = builder.create();
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsInForeground = true;
        // The check avoids registering twice, which EventBus rejects with an exception; onResume
        // can run many times over one activity's life.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Reports entry into this activity class under USER_ENTRY_FLOW through the application's
        // snapInfo.
        sharedApp().snapInfo(BaseEvent.DefaultLogTag.USER_ENTRY_FLOW, getClass());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Marks the activity as foreground again so that fragment changes started while handling a
        // result are not dropped by startNewFragment.
        mIsInForeground = true;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Cleared before the state is saved so that no fragment commit is attempted after this
        // point.
        mIsInForeground = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsInForeground = false;
        // Dismissing here keeps the loading dialog from staying attached to a window that is
        // leaving the screen.
        dismissLoadingDialog();

        // The API's current call is canceled only when the API flags it cancelable and it is not
        // already canceled; with no current call nothing happens.
        Call apiCall = sharedApp().getAPI().mCurrentCall;
        if (apiCall != null) {
            boolean cancelable = sharedApp().getAPI().mCancelable;
            boolean isCanceled = apiCall.isCanceled();
            if (cancelable && !isCanceled) {
                apiCall.cancel();
            }
        }

        // Pairs with the registration in onResume, so subscriber methods such as
        // onSessionExpirationEvent run only while this activity is resumed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        // Wrapping the base context makes its getResources return a ConfigurableResources, whose
        // string lookups prefer the strings loaded by ConfigurableResources.setup.
        super.attachBaseContext(new ConfigurableContextWrapper(newBase));
    }

    protected CalrolixStandardApp sharedApp() {
        return (CalrolixStandardApp) getApplication();
    }

    /**
     * Replaces the container's fragment and tags it with its simple class name, which also names
     * the back stack entry when addToBackStack is true. Any loading dialog is dismissed first. A
     * PhotoReviewFragment is swapped in without animation; other fragments slide in from the right
     * and, on back, slide out to the right. The call is ignored while mIsInForeground is false.
     * Otherwise the new fragment's class is reported to snapInfo after the commit.
     */
    protected void startNewFragment(final Fragment nextFragment,
                                    final Boolean addToBackStack) {
        if(!mIsInForeground){
            return;
        }
        dismissLoadingDialog();
        final String fragmentTag = nextFragment.getClass().getSimpleName();
        final FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if(!(nextFragment instanceof PhotoReviewFragment)) {
            transaction.setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
        }
        transaction.replace(mContainerID, nextFragment, fragmentTag);
        if (addToBackStack) {
            transaction.addToBackStack(fragmentTag);
        }
        transaction.commit();
        sharedApp().snapInfo(BaseEvent.DefaultLogTag.USER_ENTRY_FLOW, nextFragment.getClass());
    }

    protected Fragment getTopFragment() {
        // Returns whatever fragment currently fills mContainerID, or null when the container is
        // empty.
        return mFragmentManager.findFragmentById(mContainerID);
    }

    /**
     * True only when both camera and external storage write are granted; fine location is not part
     * of this check, although requestPermissions also asks for it.
     */
    protected boolean checkPermissions() {
        final int cameraPermission =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CAMERA);
        final int storagePermission =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return ((cameraPermission == PackageManager.PERMISSION_GRANTED &&
                storagePermission == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Collects each of camera, storage write and fine location that is not yet granted and asks
     * for them in one system request; when all three are granted no request is made. For example,
     * with only camera granted, the array holds the storage and location permissions.
     */
    protected void requestPermissions() {
        final int cameraPermission =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.CAMERA);
        final int storagePermission =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final int locationPermission =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION);
        final List<String> permissionsNeeded = new ArrayList<>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        final int length = permissionsNeeded.size();
        if (length > 0) {
            ActivityCompat.requestPermissions(
                    this,
                    permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                    REQUEST_CODE_MULTIPLE_PERMISSIONS);
        }
    }

    protected void hideKeyboard() {
        // The soft keyboard is hidden through the focused view's window token; with no focused
        // view the call does nothing.
        final View view = getCurrentFocus();
        if (view != null) {
            final InputMethodManager inputManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(
                    view.getWindowToken(),
                    0);
        }
    }

    protected void showPhoneModal() {
        hideKeyboard();
        // Uses the flow name of the top fragment's class and the regular help number rather than
        // the carrier number.
        showPhoneModal(UserFlow.flowName(getTopFragment().getClass()), false);
    }

    /**
     * Shows a UtilityDialog and acts when it is dismissed. If the user chose to call,
     * pendingLiabilityHelp picks the carrier dial intent over the help one, the click is logged
     * with flow, and the dialer intent is started. A null intent from the application is only
     * logged.
     */
    protected void showPhoneModal(final UserFlow flow, final boolean pendingLiabilityHelp) {
        final UtilityDialog utilDialog = new UtilityDialog(this,
                R.style.OverlayDialogStyle,
                getApplication(),
                true);
        utilDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (utilDialog.getCallHelpDecision()) {
                    Intent i = null;
                    if (pendingLiabilityHelp) {
                        i = sharedApp().dialCarrier();
                    } else {
                        i = sharedApp().dialHelp();
                    }
                    if (i != null) {
                        sharedApp().snapInfo(
                                StandardEvent.StandardLogTag.CALL_HELP_CLICKED,
                                flow);
                        startActivity(i);
                    } else {
                        Log.e(TAG, "Could not dial provider phone!");
                    }
                } else {
                    Log.d(TAG, "User didn't want to call for help");
                }
            }
        });
        utilDialog.show();
    }

    protected void showNetworkAlert() {
        dismissLoadingDialog();
        // A finishing activity skips the dialog, since its window may already be gone; the loading
        // dialog is still dismissed.
        if (!isFinishing()) {
            final UtilityDialog udButton = new UtilityDialog(this, R.style.OverlayDialogStyle,
                    getApplication(), false);
            // This activity is the listener, so the dialog's top button lands in topButtonPressed,
            // which does nothing unless a subclass overrides it.
            udButton.setDialogListener(this);
            udButton.show();
        }
    }

    protected void showLoadingDialog() {
        mLoadingDialog.show();
    }

    protected void dismissLoadingDialog() {
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    protected void showNetworkAlertNoBottom() {
        final UtilityDialog udButton =
                new UtilityDialog(this, R.style.OverlayDialogStyle, getApplication(), false);
        udButton.setDialogListener(this);
        // Differs from showNetworkAlert by calling configureBottomVisibility(true); it neither
        // dismisses the loading dialog nor checks isFinishing.
        udButton.configureBottomVisibility(true);
        udButton.show();
    }

    /**
     * requestCode is not read. The message reaches the top fragment only when that fragment
     * extends FailureBaseFragment, which shows it as literal text for Constants.DELAY_MILLIS;
     * otherwise only the loading dialog is dismissed.
     */
    protected void handleFailure(int requestCode, final String message) {
        final Fragment topFragment = getTopFragment();

        dismissLoadingDialog();

        if (topFragment != null && topFragment instanceof FailureBaseFragment) {
            ((FailureBaseFragment) topFragment).handleFailure(message);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs whether focus is gained or lost, so the keyboard is hidden on every window focus
        // change.
        hideKeyboard();
    }

    @Override
    public void topButtonPressed() {

    }

    /**
     * EventBus delivers this on the main thread, and only while the activity is registered between
     * onResume and onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionExpirationEvent(final StandardAPI.SessionExpirationEvent event) {
        sessionExpired();
    }

    public void sessionExpired() {
        CalrolixStandardApp app = sharedApp();
        // Nothing is shown when no user is logged in. Posting to the main looper lets
        // sessionExpired be called from any thread; the pop-up then appears on a later pass of the
        // main loop.
        if (app.getLoggedInUser() != null) {
            final Handler uiHandler = new Handler(getMainLooper());
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    showSessionExpiredPopUp();
                }
            });
        }
    }

    private void showSessionExpiredPopUp() {
        final UtilityDialog dialog = new UtilityDialog(this,
                R.style.OverlayDialogStyle,
                getApplication(),
                false);
        // The pop-up's only button logs the user out through the application's cleanUpAndLogout.
        dialog.setDialogListener(new UtilityDialog.OnDialogInteractionListener() {
            @Override
            public void topButtonPressed() {
                sharedApp().cleanUpAndLogout();
            }
        });

        dialog.setContent(getString(R.string.session_expired_label_header),
                getString(R.string.session_expired_label_content),
                getString(R.string.session_expired_button_top), null, R.drawable.alert_icon, false);

        dialog.show();
    }

    /**
     * Starts HomeActivity as the sole activity of a new task, clearing the current task, with both
     * extras set to true. The application's current assignment is cleared before the launch.
     */
    protected void pushUserToHomeBecauseOfWrongBehavior(final Context context) {
        final Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("EXTRA_HOME_LOGIN_LAUNCH", true);
        intent.putExtra("EXTRA_HOME_WRONG_BEHAVIOR", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        sharedApp().setCurrentAssignment(null);
        startActivity(intent);
    }

    protected void showSomethingWentWrongPopup() {
        // Uses the AppCompat AlertDialog, unlike the loading dialog; its one button only dismisses
        // it.
        final android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.something_went_wrong_label_header))
                .setMessage(getString(R.string.something_went_wrong_label_content))
                .setPositiveButton(
                        getString(R.string.something_went_wrong_button_top),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .create();
        alertDialog.show();
    }

    protected void showTermsAndService() {
        final Intent webViewIntent = new Intent(this, WebViewActivity.class);
        webViewIntent.putExtra(WebViewActivity.EXTRA_URL, getTermsUrl());
        startActivity(webViewIntent);
    }

    private String getTermsUrl() {
        // tos_url is used as a format string, with provider_code substituted for its placeholder.
        return String.format(getString(R.string.tos_url), getString(R.string.provider_code));
    }
}
