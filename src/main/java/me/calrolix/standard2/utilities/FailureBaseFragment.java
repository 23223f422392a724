/*
 * Fragment that shows a failure message in a text view chosen by the subclass for
 * Constants.DELAY_MILLIS, then restores the view's previous text and color. handleFailure gets the
 * view from specifyFailureView, runs beforeShowingFailure and afterShowingFailure around the
 * display, and ignores new failures while one is showing. onDestroy removes any restore that is
 * still pending.
 */
package me.calrolix.standard2.utilities;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import me.calrolix.standard2.R;

public abstract class FailureBaseFragment extends BaseFragment {

    protected TextView mFailureView;
    protected boolean showingFailure = false;
    Handler mHandler;
    Runnable failureCallback;

    protected abstract void specifyFailureView();

    protected void beforeShowingFailure() {
    }

    protected void afterShowingFailure() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanUp();
    }

    private void cleanUp() {
        if (mHandler != null && failureCallback != null) {
            mHandler.removeCallbacks(failureCallback);
        }
    }

    /**
     * An Integer is treated as a string resource ID and a String as literal text; any other type
     * keeps the current text but still turns it red.
     */
    public final void handleFailure(final Object failure) {
        if (showingFailure) {
            return;
        }


        specifyFailureView();
        if (mFailureView == null) {
            throw new AssertionError("Failure view cannot be null. You have to specify the mFailureView view in the overrode specifyFailureView method.");
        }

        beforeShowingFailure();

        showingFailure = true;

        // Captured before the message is set, so the restore puts back the text that was shown
        // before this failure.
        final CharSequence currentText = mFailureView.getText();
        if (failure instanceof Integer) {
            mFailureView.setText((Integer) failure);
        } else if (failure instanceof String) {
            mFailureView.setText((String) failure);
        }
        mFailureView.setTextColor(ContextCompat.getColor(getContext(), R.color.errorRed));

        cleanUp();

        mHandler = new Handler(Looper.getMainLooper());
        failureCallback = new Runnable() {
            @Override
            public void run() {
                // The view is restored only while the fragment still has a context, but the after
                // hook runs and the flag clears either way, so the next failure can be shown.
                if (mFailureView != null && getContext() != null) {
                    mFailureView.setText(currentText);
                    mFailureView.setTextColor(ContextCompat.getColor(getContext(), R.color.loginFlowTextColor));
                }
                afterShowingFailure();
                showingFailure = false;
            }
        };
        mHandler.postDelayed(failureCallback, Constants.DELAY_MILLIS);
    }
}
