/*
 * Fills a list view with claim rows, and adds section headers for active and past claims when any
 * past claims exist. refreshData flattens the two assignment lists into one mixed list of header
 * strings and assignments. getItemViewType and getView read that list to choose the header or the
 * claim layout. Each bind of a claim row starts a ClaimStatusAsyncTask on the adapter's own thread
 * pool, which reads the assignment's action status off the main thread and then styles the row's
 * status button. The constructor calls refreshData with needsReset, which builds the executor, so
 * the pool exists before any row is bound.
 */
package me.calrolix.standard2.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.calrolix.standard2.R;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.utilities.CalrolixStandardApp;

public class ClaimsAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Holds header titles as Strings and claims as Assignments, in display order; a String is
     * always read as a header.
     */
    private List<Object> mData;
    /**
     * Runs the status lookups for every claim row; it is replaced each time refreshData is called
     * with needsReset.
     */
    ThreadPoolExecutor mThreadPoolExecutor;
    BlockingQueue<Runnable> mWorkQueue;
    private boolean mShowPastClaims;

    private final static int LIST_ITEM = 0;
    private final static int HEADER_ITEM = 1;

    // Sets the amount of time an idle thread will wait for a task before terminating
    private static int keepAliveTime = 10;
    // Sets the initial threadpool size
    private static int corePoolSize = 10;
    // Sets the maximum threadpool size
    private static int maximumPoolSize = 20;

    /**
     * Passing needsReset as true builds the executor and skips notifyDataSetChanged, which is not
     * needed before the list first asks for its rows.
     */
    public ClaimsAdapter(Context context, ArrayList<Assignment> active, ArrayList<Assignment> past) {
        mData = new ArrayList<>();
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        refreshData(true, active, past);
    }

    /**
     * The queue holds up to 20 waiting tasks. The pool grows past 10 threads only when the queue
     * is full, and stops at 20. If all 20 threads are busy and 20 tasks are waiting,
     * DiscardOldestPolicy drops the oldest waiting task so the newest bind still runs. Idle
     * threads, core ones included, end after 10 seconds.
     */
    private void createExecutor() {
        mWorkQueue = new LinkedBlockingQueue<>(ClaimsAdapter.maximumPoolSize);
        mThreadPoolExecutor = new ThreadPoolExecutor(
                ClaimsAdapter.corePoolSize,
                ClaimsAdapter.maximumPoolSize,
                ClaimsAdapter.keepAliveTime,
                TimeUnit.SECONDS,
                mWorkQueue
        );
        mThreadPoolExecutor.allowCoreThreadTimeOut(true);
        mThreadPoolExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Header titles are the only Strings in mData, so the type is chosen by the item's class.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = mData.get(position);
        if (item instanceof String) {
            return HEADER_ITEM;
        }
        return LIST_ITEM;
    }

    /**
     * Headers exist only when mShowPastClaims is set; without it every row, new or recycled, is
     * treated as a claim row. Header rows return early, so viewHolder stays null for them, and
     * only claim rows reach the binding at the end.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ClaimViewHolder viewHolder = null;

        if (convertView == null) {
            if (mShowPastClaims) {
                switch (getItemViewType(position)) {
                    case HEADER_ITEM:
                        // Inflating with a null parent leaves the row without the list's layout
                        // params, so the layout's root sizes are not applied from the parent.
                        convertView = mInflater.inflate(R.layout.claim_list_view_header, null);
                        ClaimHeaderViewHolder headerViewHolder = new ClaimHeaderViewHolder(convertView);
                        convertView.setTag(headerViewHolder);

                        if (mData.get(position) instanceof String) {
                            String headerTitle = (String)mData.get(position);
                            headerViewHolder.claimHeaderView.setText(headerTitle);
                            return convertView;
                        }

                        break;

                    case LIST_ITEM:
                        convertView = mInflater.inflate(R.layout.claims_list_view, null);
                        viewHolder = new ClaimViewHolder(convertView);
                        convertView.setTag(viewHolder);
                        break;
                }
            } else {
                convertView = mInflater.inflate(R.layout.claims_list_view, null);
                viewHolder = new ClaimViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
        } else {
            if (mShowPastClaims) {
                switch (getItemViewType(position)) {
                    case HEADER_ITEM:
                        ClaimHeaderViewHolder headerViewHolder = (ClaimHeaderViewHolder) convertView.getTag();

                        if (mData.get(position) instanceof String) {
                            String headerTitle = (String)mData.get(position);
                            headerViewHolder.claimHeaderView.setText(headerTitle);
                            return convertView;
                        }

                        break;

                    case LIST_ITEM:
                        viewHolder = (ClaimViewHolder) convertView.getTag();
                        break;
                }

            } else {
                // With no past claims mData holds no header strings, so a recycled view always
                // carries a ClaimViewHolder here.
                viewHolder = (ClaimViewHolder) convertView.getTag();
            }
        }

        if (viewHolder != null) {
            // Only claim rows set viewHolder, so the item at this position is an Assignment.
            Assignment assignment = (Assignment) mData.get(position);
            viewHolder.configureViewsWithAssignment(assignment);
        }

        return convertView;
    }

    /**
     * With 2 active and 3 past claims, mData becomes [active header, a1, a2, past header, p1, p2,
     * p3] and getCount is 7. With no past claims it is just the active claims, and no header is
     * shown at all. needsReset builds a new executor without notifying the list, while false keeps
     * the executor and redraws the list.
     */
    public void refreshData(boolean needsReset, ArrayList<Assignment> active, ArrayList<Assignment> past) {
        mData.clear();

        mShowPastClaims = past.size() > 0;

        if (mShowPastClaims) {
            mData.add(mContext.getString(R.string.claims_active));
            mData.addAll(active);
            mData.add(mContext.getString(R.string.claims_past));
            mData.addAll(past);
        } else {
            mData.addAll(active);
        }

        if (needsReset) {
            createExecutor();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Caches one claim row's views and the status task last started for that row, so a rebind can
     * cancel it.
     */
    private class ClaimViewHolder {
        public final TextView claimNumberView;
        public final TextView vehicleView;
        public final TextView dateView;
        public final TextView selectView;
        public final Button statusButton;
        private ClaimStatusAsyncTask statusTask;

        public ClaimViewHolder(View view) {
            claimNumberView = (TextView) view.findViewById(R.id.claimNumberView);
            vehicleView = (TextView) view.findViewById(R.id.vehicleView);
            dateView = (TextView) view.findViewById(R.id.dateView);
            selectView = (TextView) view.findViewById(R.id.selectView);
            statusButton = (Button) view.findViewById(R.id.statusButton);

            // The claim number shrinks in 1sp steps from 18sp down to 4sp to fit its view, and the
            // vehicle name shrinks from 15sp.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(claimNumberView, 4, 18, 1, TypedValue.COMPLEX_UNIT_SP);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(vehicleView, 4, 15, 1, TypedValue.COMPLEX_UNIT_SP);

            setTypefaces();
        }

        private void setTypefaces() {
            // The fonts are read from the application object, which must be a CalrolixStandardApp
            // or this cast throws.
            Typeface quicksandRegularTypeface = ((CalrolixStandardApp) mContext.getApplicationContext()).mQuicksandRegular;
            Typeface quicksandBoldTypeface = ((CalrolixStandardApp) mContext.getApplicationContext()).mQuicksandBold;

            claimNumberView.setTypeface(quicksandRegularTypeface);
            vehicleView.setTypeface(quicksandRegularTypeface);
            dateView.setTypeface(quicksandRegularTypeface);
            selectView.setTypeface(quicksandRegularTypeface);
            statusButton.setTypeface(quicksandBoldTypeface);
        }

        public void configureViewsWithAssignment(Assignment assignment) {
            claimNumberView.setText(String.format("# %s", assignment.claimNumber));
            vehicleView.setText(assignment.fullVehicle);
            dateView.setText(assignment.displayDateRange());

            // A new task starts on every bind, and the one of the row's earlier bind is cancelled,
            // so its result never reaches the button. If the new one is evicted from the queue,
            // the button keeps whatever it showed before.
            if (statusTask != null) {
                statusTask.cancel(false);
            }
            statusTask = new ClaimStatusAsyncTask(statusButton);
            statusTask.executeOnExecutor(mThreadPoolExecutor, assignment);
        }
    }

    private class ClaimHeaderViewHolder {
        public final TextView claimHeaderView;

        public ClaimHeaderViewHolder(View view) {
            claimHeaderView = (TextView) view.findViewById(R.id.claimHeaderView);
            setTypefaces();
        }

        private void setTypefaces() {
            Typeface quicksandBoldTypeface = ((CalrolixStandardApp) mContext.getApplicationContext()).mQuicksandBold;

            claimHeaderView.setTypeface(quicksandBoldTypeface);
        }
    }

    /**
     * doInBackground runs getActionStatus on a pool thread. onPostExecute then runs on the main
     * thread to change the button. AsyncTask skips onPostExecute for a task that was cancelled,
     * which keeps a stale result off a reused row.
     */
    private class ClaimStatusAsyncTask extends AsyncTask<Assignment, Void, Assignment.AssignmentActionStatus> {
        Button mClaimStatusButton;
        Assignment mAssignment;

        public ClaimStatusAsyncTask(Button button) {
            mClaimStatusButton = button;
        }

        @Override
        protected Assignment.AssignmentActionStatus doInBackground(Assignment... params) {
            // Kept so onPostExecute can check isDoneRating for the same assignment.
            mAssignment = params[0];

            return mAssignment.getActionStatus();
        }

        @Override
        protected void onPostExecute(Assignment.AssignmentActionStatus actionStatus) {
            super.onPostExecute(actionStatus);

            // A null status throws here.
            switch (actionStatus) {
                case PHOTO_NEEDED:
                    mClaimStatusButton.setVisibility(View.VISIBLE);
                    mClaimStatusButton.setText(R.string.claims_photos_needed);
                    mClaimStatusButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.photos_needed));
                    mClaimStatusButton.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
                    break;

                // A ready estimate that has already been rated removes the button from the layout
                // with GONE; otherwise the button invites the user to view the estimate.
                case READY:
                    if (mAssignment.isDoneRating()) {
                        mClaimStatusButton.setVisibility(View.GONE);
                    } else {
                        mClaimStatusButton.setVisibility(View.VISIBLE);
                        mClaimStatusButton.setText(R.string.claims_estimate_ready);
                        mClaimStatusButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.estimate_ready));
                        mClaimStatusButton.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
                    }
                    break;

                case IN_PROGRESS:
                    mClaimStatusButton.setVisibility(View.VISIBLE);
                    mClaimStatusButton.setText(R.string.claims_estimate_in_progress);
                    mClaimStatusButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.estimate_in_progress));
                    mClaimStatusButton.setTextColor(ContextCompat.getColor(mContext, R.color.RoadblockMainTextBlue));
                    break;

                case COMPLETED:
                    // A completed claim has no action: a row reused from another claim hides the
                    // button that claim left, as a new row starts with it hidden.
                    mClaimStatusButton.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }
}
