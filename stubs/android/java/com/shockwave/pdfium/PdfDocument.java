// Stand-in for com.shockwave.pdfium.PdfDocument (pdfium-android). The real class wraps a native
// pdfium document; here it holds the PDFBox document that PdfiumCore reads and renders.
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfDocument {

    final PDDocument mDocument;
    final ParcelFileDescriptor mFileDescriptor;

    PdfDocument(PDDocument document, ParcelFileDescriptor fileDescriptor) {
        mDocument = document;
        mFileDescriptor = fileDescriptor;
    }
}
