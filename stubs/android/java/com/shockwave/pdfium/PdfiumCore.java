// Stand-in for com.shockwave.pdfium.PdfiumCore (pdfium-android, native code that cannot run on
// the JVM). The same calls hand the work to Apache PDFBox: it reads the document from the file
// descriptor and renders pages with java.awt, whose pixels are copied into the Android Bitmap.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

public class PdfiumCore {

    private static final String TAG = "PdfiumCore";

    public PdfiumCore(Context ctx) {
    }

    /**
     * Reads the whole document; the descriptor is closed by closeDocument, or here on failure.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        try {
            return new PdfDocument(PDDocument.load(new FileInputStream(fd.getFileDescriptor())), fd);
        } catch (IOException e) {
            fd.close();
            throw e;
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.mDocument.getNumberOfPages();
    }

    /**
     * PDFBox needs no page preparation; this only checks that the page exists.
     */
    public long openPage(PdfDocument doc, int pageIndex) {
        doc.mDocument.getPage(pageIndex);
        return pageIndex;
    }

    /**
     * Width in PDF points (1/72 inch) as the page is shown, i.e. after its rotation.
     */
    public int getPageWidthPoint(PdfDocument doc, int index) {
        PDPage page = doc.mDocument.getPage(index);
        return (int) (isTurned(page) ? page.getCropBox().getHeight() : page.getCropBox().getWidth());
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        PDPage page = doc.mDocument.getPage(index);
        return (int) (isTurned(page) ? page.getCropBox().getWidth() : page.getCropBox().getHeight());
    }

    /**
     * Draws the page scaled to drawSizeX x drawSizeY on white, at (startX, startY) in the bitmap.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        BufferedImage image = new BufferedImage(drawSizeX, drawSizeY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            // PDFBox clears the page area with the background colour before drawing.
            graphics.setBackground(Color.WHITE);
            graphics.clearRect(0, 0, drawSizeX, drawSizeY);
            float scaleX = drawSizeX / (float) getPageWidthPoint(doc, pageIndex);
            float scaleY = drawSizeY / (float) getPageHeightPoint(doc, pageIndex);
            new PDFRenderer(doc.mDocument).renderPageToGraphics(pageIndex, graphics, scaleX, scaleY);
        } catch (IOException e) {
            Log.e(TAG, "Could not render page " + pageIndex, e);
        } finally {
            graphics.dispose();
        }

        int width = Math.min(drawSizeX, bitmap.getWidth() - startX);
        int height = Math.min(drawSizeY, bitmap.getHeight() - startY);
        if (width > 0 && height > 0) {
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            bitmap.setPixels(pixels, 0, width, startX, startY, width, height);
        }
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.mDocument.close();
            doc.mFileDescriptor.close();
        } catch (IOException e) {
            Log.e(TAG, "Could not close the document", e);
        }
    }

    private static boolean isTurned(PDPage page) {
        return page.getRotation() % 180 != 0;
    }
}
