/*
 * Shows a PDF file inside a dialog that has a dismiss button. The constructor stores the file and
 * sets the layout, and onCreate then finds the views and loads the stored file into the viewer
 * with vertical swiping.
 */
package me.calrolix.standard2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

import me.calrolix.standard2.R;

public class EstimateDialog extends Dialog {

    private File mPDFFile;

    private ImageButton mDismissButton;
    private PDFView mPDFView;

    public EstimateDialog(Context context, int theme, File pdfFile) {
        super(context, theme);

        mPDFFile = pdfFile;

        // The layout is set in the constructor, so the findViewById calls in onCreate can already
        // find the button and the viewer.
        setContentView(R.layout.estimate_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDismissButton = (ImageButton) findViewById(R.id.estimateModalDismissButton);
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { EstimateDialog.this.dismiss(); }
        });

        mPDFView = (PDFView) findViewById(R.id.pdfView);
        // Loading happens only here, once per creation, so the file passed to the constructor is
        // the one shown.
        mPDFView.fromFile(mPDFFile)
                .enableSwipe(true)
                .swipeVertical(true)
                .load();
    }
}
