/*
 * Shows the current assignment's estimate: its amount, a thumbnail of the first page of the
 * estimate PDF, and buttons that pass the PDF and user actions to the host activity. onCreate
 * stores the estimate URL in shared preferences, keyed by claim number. onViewCreated wires the
 * views and, through setTypefaces, calls downloadEstimatePDF. That call either runs
 * EstimatePDFProcessor, which fetches or reuses the cached PDF, renders page 0, saves it as a PNG
 * and posts it to mHandler, or posts the saved PNG directly. mHandler, mPDFFile and
 * mClaimNumberFileName are read or written both on the UI thread and in the background task.
 */
package me.calrolix.standard2.fragments.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;

import me.calrolix.standard2.R;
import me.calrolix.standard2.dialogs.UtilityDialog;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.utilities.ConfigurableResources;
import me.calrolix.standard2.utilities.SharedPrefManager;

public class EstimateFragment extends ClaimDetailBaseFragment {

    private ImageButton mFAQButton;

    private OnFragmentInteractionListener mListener;

    private ImageButton mEmailButton;

    private ImageButton mPrintButton;

    private ImageView mEstimateImageView;

    private TextView mMainLabel, mNetTotalLabel;

    private TextView mEstimateAmountLabel;

    private Button mNextButton;

    /**
     * Zero-based index of the page rendered as the thumbnail; 0 is the first page.
     */
    private final int pageNum = 0;

    /**
     * Claim number of the current assignment, used as the preferences key and as the base name of
     * the PNG thumbnail and of the printed file.
     */
    private String mClaimNumberFileName;

    /**
     * Its MD5 forms part of the cached PDF file name, so a different URL leads to a different
     * file.
     */
    private String mEstimateUrl;

    private SharedPreferences mPrefs;

    /**
     * Set by the background task only once the file is complete; null until then, including on a
     * new fragment.
     */
    private File mPDFFile;

    private ProgressBar mEstimateProgressView;

    /**
     * Created anew on each onViewCreated; every result of the background task arrives here as a
     * message.
     */
    private Handler mHandler;

    public EstimateFragment() {
    }

    public static EstimateFragment newInstance() {
        return new EstimateFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the shared app already holds a current assignment that has a claim and an
        // estimate.
        Assignment assignment = super.sharedApp().getCurrentAssignment();

        mClaimNumberFileName = assignment.claimNumber;
        mEstimateUrl = assignment.claim.estimate.estimatePdfUrl;
        mPrefs = getActivity().getSharedPreferences(SharedPrefManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // The URL is stored only the first time a claim number is seen. If the stored URL later
        // differs from mEstimateUrl, downloadEstimatePDF always runs the task instead of reading
        // the saved PNG.
        if (!mPrefs.contains(mClaimNumberFileName)) {
            mPrefs.edit().putString(mClaimNumberFileName, mEstimateUrl).apply();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_estimate, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Assignment assignment = super.sharedApp().getCurrentAssignment();

        // Bound to the main looper so the background task can hand over the rendered bitmap. On
        // arrival, the handler shows the bitmap, enables taps on it and on print, and removes the
        // progress bar; a second delivery (a task started for an earlier view) finds it removed.
        // No bitmap means the download or the rendering failed: the spinner stops and the network
        // alert offers to try again.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj == null) {
                    mEstimateProgressView.setVisibility(View.INVISIBLE);
                    // getActivity is null once the fragment is detached, so no alert is built
                    // then.
                    if (isAdded()) {
                        UtilityDialog alert = new UtilityDialog(getActivity(), R.style.OverlayDialogStyle, getActivity().getApplication(), false);
                        alert.setDialogListener(new UtilityDialog.OnDialogInteractionListener() {
                            @Override
                            public void topButtonPressed() {
                                mEstimateProgressView.setVisibility(View.VISIBLE);
                                new EstimatePDFProcessor().execute(mEstimateUrl);
                            }
                        });
                        alert.show();
                    }
                    return;
                }
                mEstimateImageView.setImageBitmap((Bitmap)msg.obj);
                mEstimateImageView.setEnabled(true);
                mPrintButton.setEnabled(true);
                if (mEstimateProgressView.getParent() != null) {
                    ((ViewManager)mEstimateProgressView.getParent()).removeView(mEstimateProgressView);
                }
            }
        };

        mMainLabel = (TextView)view.findViewById(R.id.estimateMainLabel);
        mNetTotalLabel = (TextView)view.findViewById(R.id.estimateNetLabel);

        mEstimateAmountLabel = (TextView)view.findViewById(R.id.estimateAmountLabel);
        mEstimateAmountLabel.setText(ConfigurableResources.currencyFormat(assignment.claim.estimate.amount));

        mFAQButton = (ImageButton)view.findViewById(R.id.estimateFaqButton);
        mEmailButton = (ImageButton)view.findViewById(R.id.estimateEmailButton);
        mPrintButton = (ImageButton)view.findViewById(R.id.estimatePrintButton);
        // Android's printing framework arrived in KitKat (API 19), so older devices get no print
        // button.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mPrintButton.setVisibility(View.GONE);
        }

        mEstimateImageView = (ImageView)view.findViewById(R.id.estimateImageView);
        // Both stay disabled until the handler delivers the thumbnail. By then the background task
        // has already set mPDFFile to the whole file, so a tap never passes a file that is missing
        // or still being written.
        mEstimateImageView.setEnabled(false);
        mPrintButton.setEnabled(false);
        mEstimateImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EstimateFragment.this.mListener.viewEstimatePDF(mPDFFile);
            }
        });
        mEstimateProgressView = (ProgressBar) view.findViewById(R.id.estimateThumbnailProgressView);
        mFAQButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EstimateFragment.this.mListener.pushToFAQs();
            }
        });

        mEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EstimateFragment.this.mListener.emailEstimate();
            }
        });

        mPrintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The printed document is named after the claim number, for example 12345.pdf, not
                // after the cached file's hashed name.
                EstimateFragment.this.mListener.printEstimate(mPDFFile, mClaimNumberFileName + ".pdf");
            }
        });

        mNextButton = (Button)view.findViewById(R.id.estimateNextButton);
        // A finished rating hides the button and attaches no click listener; callers can still
        // change its visibility through hideNextButton.
        if (assignment.isDoneRating()) {
            mNextButton.setVisibility(View.INVISIBLE);
        } else {
            mNextButton.setVisibility(View.VISIBLE);
            mNextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EstimateFragment.this.mListener.pushToNextSteps();
                }
            });
        }
        setTypefaces();
    }

    /**
     * Lets the host hide or show the next button; it needs onViewCreated to have run, since
     * mNextButton is set there.
     */
    public void hideNextButton(boolean hide) {
        mNextButton.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Applies the fonts held by BaseFragment and then starts loading the thumbnail, so the load
     * runs on every onViewCreated.
     */
    private void setTypefaces() {
        ArrayList<TextView> regularTextViews = new ArrayList<>(Arrays.asList(mMainLabel, mNetTotalLabel, mEstimateAmountLabel));
        super.setTextViewTypefaces(regularTextViews, mRegularQuicksand);
        mNextButton.setTypeface(mBoldQuicksand);

        downloadEstimatePDF();
    }

    private void downloadEstimatePDF() {
        // Runs the task when no PDF is held yet or the URL stored for this claim no longer
        // matches; otherwise it decodes the earlier PNG on the UI thread. If that PNG is missing,
        // decodeFile returns null and the handler shows the retry alert.
        if (mPDFFile == null || !mPrefs.getString(mClaimNumberFileName, "").equals(mEstimateUrl)) {
            new EstimatePDFProcessor().execute(mEstimateUrl);
        } else {
            // A new view of a fragment that already holds the PDF shows the thumbnail saved from it.
            mHandler.obtainMessage(1, BitmapFactory.decodeFile(getContext().getFilesDir().toString() + "/" + mClaimNumberFileName + ".png")).sendToTarget();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Same fail-fast check as in ClaimFragment; the button handlers call mListener without a
        // type check.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Implemented by the host activity; each button maps to one method, and the PDF file is passed
     * for viewing and printing.
     */
    public interface OnFragmentInteractionListener {
        void pushToNextSteps();
        void pushToFAQs();
        void emailEstimate();
        void viewEstimatePDF(File pdfFile);
        void printEstimate(File pdfFile, String filename);
    }

    /**
     * Downloads the estimate PDF into app-private storage unless it is already cached. It then
     * renders page 0 and posts the bitmap to mHandler, or an empty message when a step fails. The
     * result is always null.
     */
    class EstimatePDFProcessor extends AsyncTask<String, String, String> {

        /**
         * For example, claim C1 gives "C1_" followed by the MD5 of the URL and ".pdf", so a
         * changed URL never reuses a stale file.
         */
        private String getEstimatePDFFileName(String claimNumber, String estimateUrl) {
            return String.format("%s_%s.pdf", claimNumber, ConfigurableResources.md5(estimateUrl));
        }

        @Override
        protected String doInBackground(String... processedUrls) {
            try {
                // Only the first argument is used; both calls to execute pass exactly one URL.
                String processedUrl = processedUrls[0];
                String pdfFileName = getEstimatePDFFileName(mClaimNumberFileName, processedUrl);
                // This is the same path openFileOutput writes to below, so an existing file is
                // reused without downloading again. mPDFFile is set only once the file is whole.
                File pdfFile = new File(EstimateFragment.this.getContext().getFilesDir().toString() + "/" + pdfFileName);
                if (!pdfFile.exists()) {
                    URL url = new URL(processedUrl);
                    URLConnection connection = url.openConnection();
                    connection.connect();

                    InputStream input = new BufferedInputStream(url.openStream(), 8192);
                    FileOutputStream output = null;
                    try {
                        output = EstimateFragment.this.getContext().openFileOutput(pdfFileName, Context.MODE_PRIVATE);

                        // Copies in 8192-byte chunks until read returns -1 at the end of the
                        // stream; the last read may fill less than the buffer, hence the count.
                        byte data[] = new byte[8192];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.flush();
                    } catch (Exception e) {
                        // A download cut short leaves no part of the file to be taken for the
                        // whole estimate later.
                        pdfFile.delete();
                        // Rethrown so the outer catch logs it and posts the empty message.
                        throw e;
                    } finally {
                        if (output != null) {
                            output.close();
                        }
                        input.close();
                    }
                }
                mPDFFile = pdfFile;
                generateImageFromPdf(Uri.fromFile(mPDFFile));
            } catch (Exception e) {
                if (e != null && e.getMessage() != null) {
                    Log.e("Error: ", e.getMessage());
                }
                // Every failure that reaches here, including a rethrown download error, posts an
                // empty message, so the handler stops the spinner and offers a retry.
                mHandler.sendEmptyMessage(0);
            }
            return null;
        }

        private void generateImageFromPdf(Uri pdfUri) {
            PdfiumCore pdfiumCore = new PdfiumCore(EstimateFragment.this.getContext());
            try {
                PdfDocument doc = pdfiumCore.newDocument(EstimateFragment.this.getContext().getContentResolver().openFileDescriptor(pdfUri, "r"));
                // The page is opened before its size is read and before it is rendered.
                pdfiumCore.openPage(doc, pageNum);
                // The page renders at one pixel per PDF point; a 612 x 792 point US Letter page
                // gives a 612 x 792 ARGB_8888 bitmap of about 1.9 MB.
                int width = pdfiumCore.getPageWidthPoint(doc, pageNum);
                int height = pdfiumCore.getPageHeightPoint(doc, pageNum);
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                pdfiumCore.renderPageBitmap(doc, bmp, pageNum, 0, 0, width, height);
                pdfiumCore.closeDocument(doc); // important!
                saveImage(bmp);
            } catch(Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
                // A failed render also posts an empty message; the PDF stays on disk, so a retry
                // only renders again.
                mHandler.sendEmptyMessage(0);
            }
        }

        /**
         * Writes the bitmap as a PNG named after the claim number, decodes it back from disk and
         * posts that copy. downloadEstimatePDF reads the same file for later views.
         */
        private void saveImage(Bitmap image) {
            FileOutputStream fileOut = null;
            try {
                fileOut = EstimateFragment.this.getContext().openFileOutput(mClaimNumberFileName + ".png", Context.MODE_PRIVATE);
                // The quality value 100 has no effect for PNG, which is lossless.
                image.compress(Bitmap.CompressFormat.PNG, 100, fileOut);
                String estimatePath = new File(EstimateFragment.this.getContext().getFilesDir().toString() + "/" + mClaimNumberFileName + ".png").getAbsolutePath();
                // If decoding fails, the bitmap is null and the handler treats the message as a
                // failure.
                mHandler.obtainMessage(1, BitmapFactory.decodeFile(estimatePath)).sendToTarget();

            } catch(Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
                mHandler.sendEmptyMessage(0);
            } finally {
                try {
                    if (fileOut != null) fileOut.close();
                } catch (Exception e) {
                    Log.e("Error: ", String.valueOf(e.getMessage()));
                }
            }
        }
    }
}
