package me.calrolix.standard2.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import me.calrolix.camera.models.Overlay;
import me.calrolix.mobile.sdk.networking.CalrolixAPI;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.networking.PhotoSet;

/**
 * Keeps overlay images as PNG files in the app cache directory, named by overlay id. The map
 * points each id string to its file URI.
 */
public class OverlayCache {

    private static String TAG = "OverlayImageCache";

    //thread pool executor stuff
    private static int corePoolSize = 10;
    private static int maximumPoolSize = 20;
    private static int keepAliveTime = 10;
    BlockingQueue<Runnable> workQueue;
    ThreadPoolExecutor threadPoolExecutor;

    /**
     * Map of cache with overlay ID as the key and cached file URIs as values.
     */
    private Map<String, String> mCacheMap;
    private Context mContext;

    public OverlayCache(Context context) {
        Log.d(TAG, "Made a new hashmap for overlay");
        mCacheMap = new HashMap<>();
        mContext = context;
        createExecutor();
    }

    private void createExecutor() {
        // The queue holds as many tasks as the maximum pool size. Example: the first 10 tasks
        // start threads, the next 20 wait in the queue, and 10 more add threads up to 20. From the
        // 41st on, the oldest waiting task is dropped.
        workQueue = new LinkedBlockingQueue<>(maximumPoolSize);
        threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS, workQueue);

        // Core threads also stop after 10 idle seconds, so an idle cache holds no threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);

        // A dropped task does no caching, and for a fetch task the callback never runs.
        threadPoolExecutor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    /**
     * @param overlay Overlay to get the file URI of, cached in storage.
     * @return URI as a String, empty string if non-existant.
     */
    public String getOverlayImageUri(Overlay overlay) {
        // The key is the id's int value as a decimal string. It must match the key built in the
        // task.
        String overlayIdString = Integer.toString(overlay.id.intValue());
        String uri = mCacheMap.get(overlayIdString);
        return uri == null ? "" : uri;
    }

    /**
     * Cache the provided assignment's overlay images
     *
     * @param assignment Assignment whose photo sets' overlays are cached
     */
    public void cacheOverlayImages(Assignment assignment) {
        // Runs on this pool rather than AsyncTask's default serial executor, so several tasks can
        // download at once.
        new CacheOverlaysTask(assignment, mCacheMap).executeOnExecutor(threadPoolExecutor);
    }

    /**
     * Will calldown to Callback with the associated overlay's image. Primarily used when a user requests more.
     *
     * @param overlay  Overlay to supply an image for. Must contain a valid URL.
     * @param callback Calldown with an overlay image Bitmap
     */
    public void fetchAndCallbackWithOverlay(Overlay overlay, CalrolixAPI.Callback callback) {
        // The callback runs only if the overlay has a non-empty URL.
        new CacheOverlaysTask(overlay, callback, mCacheMap).executeOnExecutor(threadPoolExecutor);
    }

    /**
     * Async task to loop through assignment's overlays or to acquire just the supplied one
     */
    private class CacheOverlaysTask extends AsyncTask<Void, Void, Void> {
        private Map<String, String> mCurrentCache;

        CacheOverlaysTask(Assignment assignment, Map<String, String> cacheMap) {
            mAssignment = assignment;
            // Works on a copy so the background thread never writes the shared map.
            mCurrentCache = new HashMap<>(cacheMap);
        }

        CacheOverlaysTask(Overlay overlay, CalrolixAPI.Callback callback, Map<String, String> cache) {
            mOverlay = overlay;
            mCallback = callback;
            mCurrentCache = new HashMap<>(cache);
        }

        Assignment mAssignment;
        private Overlay mOverlay;
        private CalrolixAPI.Callback mCallback;

        @Override
        protected Void doInBackground(Void... voids) {
            if (mAssignment != null) {
                iterateThroughPhotoSet(mAssignment.initialPhotoSets);
                iterateThroughPhotoSet(mAssignment.requestedPhotoSets);
                iterateThroughPhotoSet(mAssignment.specialPhotoSets);
            } else if (mOverlay != null) {
                fetchOverlayAndComplete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // On the main thread, this task's entries are added to the map, so entries added by
            // another task that finished earlier stay.
            mCacheMap.putAll(mCurrentCache);
        }

        private void iterateThroughPhotoSet(ArrayList<PhotoSet> photoSets) {
            for (int i = 0; i < photoSets.size(); i++) {
                PhotoSet photoSet = photoSets.get(i);
                for (int x = 0; x < photoSet.overlays.size(); x++) {
                    Overlay overlay = photoSet.overlays.get(x);
                    String overlayIdString = Integer.toString(overlay.id.intValue());
                    // Skips overlays with no URL and those already in this task's snapshot.
                    if (overlay.mImageUrl != null && !overlay.mImageUrl.isEmpty() && !mCurrentCache.containsKey(overlayIdString)) {
                        cacheOverlay(overlay, overlayIdString, mCurrentCache);
                    }
                }
            }
        }

        private void fetchOverlayAndComplete() {
            String overlayIdString = Integer.toString(mOverlay.id.intValue());
            if (mOverlay.mImageUrl != null && !mOverlay.mImageUrl.isEmpty()) {
                Bitmap overlay = cacheOverlay(mOverlay, overlayIdString, mCurrentCache);
                // Runs on the worker thread, not the main thread. The bitmap is null if loading
                // failed, yet the code is still 200.
                mCallback.onSuccess(overlay, 200);
            }
        }

        /**
         * Cache's the overlay image to .png in storage, then returns the bitmap of the overlay.
         *
         * @param overlay         Overlay to cache
         * @param overlayIdString ID String
         * @return Overlay bitmap, if failed returns null.
         */
        private Bitmap cacheOverlay(Overlay overlay, String overlayIdString,
                                    Map<String, String> cacheMap) {
            Bitmap overlayBitmap = null;
            String fileName = "CalrolixOverlay_" + overlayIdString + ".png";
            File directory = mContext.getCacheDir();
            File mypath = new File(directory, fileName);
            boolean exists = mypath.exists();
            // A stored file is reused without any network call. If it cannot be read, the code
            // falls through to download it again and overwrite it.
            if (exists) {
                String fileUri = mypath.toURI().toString();
                try {
                    overlayBitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(),
                            Uri.parse(fileUri));
                    cacheMap.put(overlayIdString, fileUri);
                    Log.d(TAG, "Found bitmap on stored file, recovering..");
                    return overlayBitmap;
                } catch (IOException e) {
                    Log.w(TAG, "Couldn't recover bitmap from stored file");
                }
            }

            URL url = null;
            try {
                url = new URL(overlay.mImageUrl);

                // Load in the bitmap
                InputStream input = (InputStream) url.getContent();
                overlayBitmap = BitmapFactory.decodeStream(input);
                input.close();
                // decodeStream returns null for data that is not an image; nothing is written
                // then.
                if (overlayBitmap != null) {
                    // We have the image, let's store it locally!
                    FileOutputStream fileOutputStream = new FileOutputStream(mypath);
                    try {
                        // PNG is lossless, so the quality value 85 has no effect.
                        overlayBitmap.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        Log.d(TAG, "cacheOverlay: Storing in directory: " + mypath.toURI().toString());
                        Log.w(TAG, "Has length in bytes: " + Long.toString(mypath.length()));
                        // The map gains an entry only after the file has been written and closed.
                        cacheMap.put(overlayIdString, mypath.toURI().toString());
                    } catch (NullPointerException e) {
                        Log.d(TAG, "cacheOverlay: Bitmap was null!");
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, "cacheOverlay: Couldn't write overlay image: " + e.getMessage());
            }
            return overlayBitmap;
        }
    }
}
