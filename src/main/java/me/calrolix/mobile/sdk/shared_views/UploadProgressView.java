/*
 * Compound view that shows an upload's state as a small state machine driven by the
 * UploadProgressable callbacks. Every constructor runs init, which inflates upload_progress_view,
 * caches the progress bar, label and retry button, and routes taps on the button or on the whole
 * view to retryUpload. uploadProgress, uploadFailed and uploadCompleted move mUploadStatus between
 * states and toggle visibility and clickability. retryUpload hands control back to the attached
 * UploadProgressViewController. A static flag shared by all instances limits the informational
 * alert to one showing until setShowedAlert resets it.
 */
package me.calrolix.mobile.sdk.shared_views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.calrolix.mobile.R;
import me.calrolix.mobile.sdk.networking.PhotoService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UploadProgressView extends RelativeLayout implements UploadProgressable {

    protected ProgressBar mProgressBar;
    protected TextView mProgressBarText;
    protected AppCompatButton mRetryButton;
    private AlertDialog mUploadAlert;
    /**
     * Static, so it is shared by every instance in the process: once any view has shown the alert,
     * no view shows it again until setShowedAlert(false) is called.
     */
    private static boolean mShowedAlert;
    /**
     * May be null; retryUpload then changes only the view's own state and starts nothing.
     */
    private UploadProgressViewController uploadProgressViewController;

    public void setUploadProgressViewController(UploadProgressViewController uploadProgressViewController) {
        this.uploadProgressViewController = uploadProgressViewController;
    }

    public enum UploadStatus {
        NOT_YET_STARTED,
        IN_PROGRESS,
        FAILED,
        RE_TRYING,
        COMPLETED
    }

    /**
     * Each callback compares against this value to skip repeated transitions into the same state.
     */
    private UploadStatus mUploadStatus = UploadStatus.NOT_YET_STARTED;

    @TargetApi(21)
    public UploadProgressView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public UploadProgressView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public UploadProgressView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UploadProgressView(final Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.upload_progress_view, this);

        mProgressBarText = (TextView) findViewById(R.id.upload_progress_text);
        mProgressBar = (ProgressBar) findViewById(R.id.upload_progressBar);
        // Percentages from uploadProgress map directly onto 0–100; ProgressBar clamps any value
        // outside that range.
        mProgressBar.setMax(100);
        mRetryButton = (AppCompatButton) findViewById(R.id.upload_retry_button);

        mRetryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                retryUpload();
            }
        });
        // Setting a listener also makes the view clickable. retryUpload and uploadProgress then
        // switch clickability off, and uploadFailed on.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                retryUpload();
            }
        });

        customizeUIAppearance();
    }

    /**
     * Called last in init, so overrides can already use mProgressBar, mProgressBarText and
     * mRetryButton.
     */
    protected void customizeUIAppearance() {
        // override and implement to customize the UI with your own theme
    }

    private void retryUpload() {
        // ensure we are not re-trying multiple times before the previous upload retries have completed
        if (mUploadStatus == UploadStatus.RE_TRYING) {
            return;
        }

        mUploadStatus = UploadStatus.RE_TRYING;

        this.setClickable(false);
        mRetryButton.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarText.setText(R.string.upload_progress_retrying);
        // The bar stays determinate at whatever progress it last showed until the next
        // uploadProgress call sets a new value.
        mProgressBar.setIndeterminate(false);
        if (uploadProgressViewController != null) {
            uploadProgressViewController.retryUpload();
        }

    }

    private void showUploadingAlert() {
        Context context = getContext();
        // The dialog is built once per view and then reused; a second call while it is still
        // showing does nothing.
        if (mUploadAlert != null && mUploadAlert.isShowing()) return;

        if (mUploadAlert == null) {
            mUploadAlert = new AlertDialog.Builder(context)
                    .setTitle(R.string.upload_alert_title)
                    .setMessage(R.string.upload_alert_message)
                    .setPositiveButton(R.string.upload_alert_dismiss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
        mUploadAlert.show();
    }

    @Override
    public void uploadFailed() {
        // Repeated failure reports are ignored. Coming from RE_TRYING or IN_PROGRESS, this
        // restores the retry button and makes the view clickable again, which re-enables retry.
        if (mUploadStatus == UploadStatus.FAILED) {
            return;
        }

        mUploadStatus = UploadStatus.FAILED;

        mProgressBarText.setText(R.string.upload_progress_failed);
        mRetryButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        this.setClickable(true);
    }

    @Override
    public void uploadProgress(final int percentage) {
        // The UI switch and the alert check run only on entering IN_PROGRESS. For a stream such as
        // 10, 40, 70, only the first call changes label and visibility; the later ones just move
        // the bar.
        if (mUploadStatus != UploadStatus.IN_PROGRESS) {
            mProgressBarText.setText(R.string.upload_progress_in_progress);
            mProgressBar.setVisibility(View.VISIBLE);
            mRetryButton.setVisibility(View.INVISIBLE);
            this.setClickable(false);
            if (!mShowedAlert) {
                mShowedAlert = true;
                showUploadingAlert();
            }
        }

        mUploadStatus = UploadStatus.IN_PROGRESS;

        // The animated setProgress overload exists from API 24 (N); older versions set the value
        // without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mProgressBar.setProgress(percentage, true);
        } else {
            mProgressBar.setProgress(percentage);
        }
    }

    @Override
    public void uploadCompleted() {
        // Only records the state; the label, bar and button keep whatever uploadProgress last set.
        if (mUploadStatus == UploadStatus.COMPLETED) {
            return;
        }
        mUploadStatus = UploadStatus.COMPLETED;
    }

    /**
     * Resets the flag for every instance at once; passing false lets the next entry into
     * IN_PROGRESS show the alert again.
     */
    public static void setShowedAlert(boolean showedAlert) {
        mShowedAlert = showedAlert;
    }

    /**
     * The view calls retryUpload right after switching to RE_TRYING. onUploadPhotoEvent is an
     * EventBus handler marked for main-thread delivery, and this view never calls it itself.
     */
    public interface UploadProgressViewController {
        void retryUpload();

        @Subscribe(threadMode = ThreadMode.MAIN)
        void onUploadPhotoEvent(PhotoService.UploadPhotoEvent uploadPhotoEvent);
    }
}
