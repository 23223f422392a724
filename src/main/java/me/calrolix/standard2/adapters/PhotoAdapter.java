/*
 * Fills a grid or list with fixed-size ImageViews showing bitmaps that callers add to the public
 * mBitmaps list. The row count follows the list's size, and getView shows the bitmap at each
 * position in a new or recycled ImageView.
 */
package me.calrolix.standard2.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class PhotoAdapter extends BaseAdapter {
    private Context mContext;
    public ArrayList<Bitmap> mBitmaps = new ArrayList<>();

    int mImgWidth;
    int mImgHeight;

    public PhotoAdapter(Context ctx, int imgWidth, int imgHeight) {
        mContext = ctx;
        mImgWidth = imgWidth;
        mImgHeight = imgHeight;
    }

    @Override
    public int getCount() {
        return mBitmaps.size();
    }

    @Override
    public Object getItem(int position) {
        // Items and ids are not used: getItem always returns null and getItemId always returns 0.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position must be within mBitmaps, which callers fill directly.
        Bitmap bitmap = mBitmaps.get(position);
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(mImgWidth, mImgHeight));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(0, 0, 0, 0);
        } else {
            imageView = (ImageView) convertView;
        }
        // A null entry loads nothing, so a recycled cell keeps the bitmap it showed before.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }

        return imageView;
    }

}
