/*
 * Fills a grid or list with one fixed-size ImageView per overlay and loads each overlay's image
 * from its URL with Glide. The caller's overlay list is the data, and item ids come from the
 * overlays' own ids. The constructor also builds a thread pool that uses the same 10-to-20-thread
 * settings as the claims adapter.
 */
package me.calrolix.standard2.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.calrolix.camera.models.Overlay;

public class IntroAdapter extends BaseAdapter {
    private Context mContext;
    public ArrayList<Overlay> mOverlays = new ArrayList<>();
    private final String TAG = "IntroAdapter";

    int mImgWidth;
    int mImgHeight;

    ThreadPoolExecutor threadPoolExecutor;
    BlockingQueue<Runnable> workQueue;
    // Sets the amount of time an idle thread waits before terminating
    private static int keepAliveTime = 10;
    // Sets the initial threadpool size
    private static int corePoolSize = 10;
    // Sets the maximum threadpool size
    private static int maximumPoolSize = 20;

    /**
     * Keeps the caller's list itself, replacing the empty one from the field initializer, so the
     * caller's later changes show up after a refresh.
     */
    public IntroAdapter(Context ctx, int imgWidth, int imgHeight, ArrayList<Overlay> overlays) {
        this.mContext = ctx;
        this.mImgWidth = imgWidth;
        this.mImgHeight = imgHeight;
        this.mOverlays = overlays;

        createExecutor();
    }

    private void createExecutor() {
        workQueue = new LinkedBlockingQueue<>(IntroAdapter.maximumPoolSize);
        threadPoolExecutor = new ThreadPoolExecutor(
                IntroAdapter.corePoolSize,
                IntroAdapter.maximumPoolSize,
                IntroAdapter.keepAliveTime,
                TimeUnit.SECONDS,
                workQueue
        );
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        threadPoolExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    @Override
    public int getCount() {
        return mOverlays.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the overlay, so they follow the item and not its position.
        return mOverlays.get(position).id;
    }

    @Override
    public Object getItem(int position) {
        return mOverlays.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            // New cells are sized to the width and height given at construction, and FIT_CENTER
            // scales each image inside that box.
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(mImgWidth, mImgHeight));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(0, 0, 0, 0);
        } else {
            imageView = (ImageView) convertView;
        }

        Overlay overlay = mOverlays.get(position);
        // An overlay with an empty URL loads nothing, and a recycled cell keeps whatever image it
        // showed before.
        if (!overlay.mImageUrl.isEmpty()) {
            Glide.with(mContext)
                    .load(overlay.mImageUrl)
                    .into(imageView);
        }

        return imageView;
    }
}
