// Stand-in for com.github.barteksc.pdfviewer.PDFView (AndroidPdfViewer 1.x, built on native
// pdfium). fromFile(...).enableSwipe(...).swipeVertical(...).load() renders every page through the
// PdfiumCore stand-in (PDFBox) into images, one under another (or side by side), in a scroll view.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;

public class PDFView extends FrameLayout {

    private static final String TAG = "PDFView";

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * Pages are rendered as wide as the screen. A file that cannot be read leaves the view empty.
     */
    private void show(File file, boolean swipe, boolean vertical) {
        removeAllViews();
        LinearLayout pages = new LinearLayout(getContext());
        pages.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        FrameLayout scroller = vertical
                ? new ScrollView(getContext())
                : new HorizontalScrollView(getContext());
        scroller.addView(pages);
        if (!swipe) {
            scroller.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Every page is rendered into a full bitmap here, on the calling thread, before load
        // returns, unlike the library, which decodes the document in the background and draws
        // pages as they come into view.
        PdfiumCore pdfiumCore = new PdfiumCore(getContext());
        try {
            PdfDocument doc = pdfiumCore.newDocument(
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            int pageWidth = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < pdfiumCore.getPageCount(doc); i++) {
                pdfiumCore.openPage(doc, i);
                int pageHeight = Math.round(pageWidth * pdfiumCore.getPageHeightPoint(doc, i)
                        / (float) pdfiumCore.getPageWidthPoint(doc, i));
                Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                pdfiumCore.renderPageBitmap(doc, bitmap, i, 0, 0, pageWidth, pageHeight);
                ImageView page = new ImageView(getContext());
                page.setImageBitmap(bitmap);
                pages.addView(page, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            pdfiumCore.closeDocument(doc);
        } catch (Exception e) {
            Log.e(TAG, "Could not load " + file, e);
        }
    }

    public class Configurator {

        private final File mFile;
        private boolean mEnableSwipe = true;
        private boolean mSwipeVertical = false;

        private Configurator(File file) {
            mFile = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            mEnableSwipe = enableSwipe;
            return this;
        }

        public Configurator swipeVertical(boolean swipeVertical) {
            mSwipeVertical = swipeVertical;
            return this;
        }

        public void load() {
            show(mFile, mEnableSwipe, mSwipeVertical);
        }
    }
}
