package me.calrolix.standard2.utilities;

import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import me.calrolix.mobile.sdk.model.Photo;
import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.mobile.sdk.networking.PhotoManager;
import me.calrolix.mobile.sdk.networking.PhotoService;
import me.calrolix.mobile.sdk.shared_views.UploadProgressView;
import me.calrolix.standard2.R;
import me.calrolix.standard2.networking.Assignment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity with the photo upload bar: the UploadProgressView with id uploadProgressView in the
 * layout. The bar shows while photos of the held claims are still to upload or have failed, the
 * subclass asked for it (configureUploadProgressView) and canDisplayProgressUploadBar allows it. It
 * follows PhotoService's upload events; its retry starts the uploads again.
 */
public class UploadProgressBaseActivity extends AbstractCompatActivity
        implements UploadProgressView.UploadProgressViewController {

    private UploadProgressView mUploadProgressView;
    private int mUploadProgressVisibility = View.VISIBLE;

    /**
     * Call after setContentView. The bar starts hidden until the first progress read.
     */
    protected void setUpUploadProgressView() {
        mUploadProgressView = findViewById(R.id.uploadProgressView);
        mUploadProgressView.setUploadProgressViewController(this);
        mUploadProgressView.setVisibility(View.GONE);
        refreshUploadProgress();
    }

    /**
     * View.VISIBLE lets the bar show when uploads are pending; View.GONE hides it at once.
     */
    protected void configureUploadProgressView(final int visibility) {
        mUploadProgressVisibility = visibility;
        if (mUploadProgressView == null) {
            return;
        }
        if (visibility != View.VISIBLE) {
            mUploadProgressView.setVisibility(visibility);
        }
        refreshUploadProgress();
    }

    /**
     * Override to keep the bar off some screens. It is asked when progress is read, after the
     * fragment transactions already committed have run.
     */
    protected boolean canDisplayProgressUploadBar() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUploadProgress();
    }

    @Override
    public void retryUpload() {
        sharedApp().getAPI().uploadPhotos(sharedApp().getLoggedInUser().authentication_token,
                uploadClaimIds());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onUploadPhotoEvent(final PhotoService.UploadPhotoEvent uploadPhotoEvent) {
        refreshUploadProgress();
    }

    /**
     * The claims of all held assignments, or of the current one when none are held.
     */
    private int[] uploadClaimIds() {
        final Set<Integer> claimIds = new LinkedHashSet<>();
        final ArrayList<Assignment> assignments = sharedApp().getAllAssignments();
        if (assignments != null) {
            for (final Assignment assignment : assignments) {
                if (assignment.claim != null) {
                    claimIds.add(assignment.claim.id);
                }
            }
        } else {
            final Assignment assignment = sharedApp().getCurrentAssignment();
            if (assignment != null && assignment.claim != null) {
                claimIds.add(assignment.claim.id);
            }
        }
        final int[] ids = new int[claimIds.size()];
        int i = 0;
        for (final Integer id : claimIds) {
            ids[i++] = id;
        }
        return ids;
    }

    /**
     * PhotoManager counts the photos on its worker thread; the bar is updated on the UI thread.
     */
    private void refreshUploadProgress() {
        if (mUploadProgressView == null) {
            return;
        }
        PhotoManager.getInstance().getUploadProgressMap(this,
                new CalrolixAPI.Callback<Map<Photo.ProgressState, Integer>>() {
                    @Override
                    public void onSuccess(final Map<Photo.ProgressState, Integer> progress,
                                          final int statusCode) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUploadProgress(progress);
                            }
                        });
                    }

                    @Override
                    public void onFailure(final int rcode, final String message) {
                    }

                    @Override
                    public void onError(final String message) {
                    }
                }, uploadClaimIds());
    }

    /**
     * Failed photos show the retry; otherwise the bar shows the share of photos uploaded.
     */
    private void showUploadProgress(final Map<Photo.ProgressState, Integer> progress) {
        final int failed = progress.get(Photo.ProgressState.FAILED);
        final int uploading = progress.get(Photo.ProgressState.UPLOADING);
        final int uploaded = progress.get(Photo.ProgressState.UPLOADED);

        final boolean show = (failed + uploading) > 0
                && mUploadProgressVisibility == View.VISIBLE
                && canDisplayProgressUploadBar();

        if (show) {
            if (failed > 0) {
                mUploadProgressView.uploadFailed();
            } else {
                mUploadProgressView.uploadProgress(uploaded * 100 / (uploading + uploaded));
            }
        } else if (failed + uploading == 0) {
            mUploadProgressView.uploadCompleted();
        }
        mUploadProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
