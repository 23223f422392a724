/*
 * Robolectric tests for a claim's estimate screen, run with native graphics so bitmaps drawn from
 * PDFs hold real pixels. Each test starts the stub server, reaches the screen through
 * EstimateScreens and then checks one part of it: the amount, the PDF saved in the app's files
 * directory, the rendered thumbnail, the all-pages dialog, printing, recovery from a broken
 * download, and when printing is enabled. The helpers share one path rule: cachedPdf rebuilds the
 * file name the app uses (claim number plus the md5 of the PDF URL), so writePdf can plant a file
 * where the app will look. The thumbnail helper and hasInk then read what the app drew. The
 * Printing shadow records what the app hands to PrintManager, so the test can drive the print
 * adapter itself.
 */
package me.calrolix.standard2.estimate;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import me.calrolix.standard2.AppHarness;
import me.calrolix.standard2.R;
import me.calrolix.standard2.activities.HomeActivity;
import me.calrolix.standard2.dialogs.UtilityDialog;
import me.calrolix.standard2.fragments.home.EstimateFragment;
import me.calrolix.standard2.fragments.home.SupplementInfoFragment;
import me.calrolix.standard2.networking.Assignment;
import me.calrolix.standard2.utilities.ConfigurableResources;
import me.calrolix.stubserver.StubServer;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.estimate.EstimateScreens.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Native graphics mode makes the PDF renderer fill real bitmaps, which hasInk and the width and
 * height checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EstimateScreenTest {

    @Test
    public void estimateShowsAmountAndPageOneOfThePdfDownloadedIntoFiles() throws Exception {
        // The server is kept because cachedPdf builds the expected file name from its base URL.
        StubServer server = AppHarness.server();
        HomeActivity home = EstimateScreens.estimate();

        assertEquals("CLM-1005", ((TextView) home.findViewById(R.id.homeClaimNumberLabel)).getText().toString());
        assertEquals("$2,450.75", ((TextView) home.findViewById(R.id.estimateAmountLabel)).getText().toString());
        // The path is the one cachedPdf builds, so reading it proves the download was saved where
        // the app later looks for it.
        byte[] pdf = Files.readAllBytes(cachedPdf(server).toPath());
        // Every PDF starts with the ASCII bytes %PDF, so this rules out an error page or an empty
        // body saved under the PDF's name.
        assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));
        Bitmap thumbnail = thumbnail(home);
        // 612 by 792 are the point sizes of a Letter page, so page one is drawn at one pixel per
        // PDF point; the 200 by 100 page in the next test gives a 200 by 100 bitmap the same way.
        assertEquals(612, thumbnail.getWidth());
        assertEquals(792, thumbnail.getHeight());
        assertTrue("page one's text is drawn", hasInk(thumbnail));
        // Once the thumbnail is shown, the progress view is no longer in the hierarchy, so the
        // lookup returns null rather than a hidden view.
        assertNull(home.findViewById(R.id.estimateThumbnailProgressView));
        assertTrue(new File(app().getFilesDir(), "CLM-1005.png").exists());
    }

    @Test
    public void pdfAlreadyInFilesIsNotDownloadedAgain() throws Exception {
        StubServer server = AppHarness.server();
        File cached = cachedPdf(server);
        // A 200 by 100 page differs from the 612 by 792 page the stub serves, so the thumbnail's
        // size shows which copy the app rendered.
        writePdf(cached, new PDRectangle(200, 100));
        byte[] before = Files.readAllBytes(cached.toPath());

        HomeActivity home = EstimateScreens.estimate();

        assertEquals(200, thumbnail(home).getWidth());
        assertEquals(100, thumbnail(home).getHeight());
        // Identical bytes mean the app read the planted file and did not overwrite it with a new
        // download.
        assertArrayEquals(before, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void tappingTheThumbnailShowsEveryPageInTheEstimateDialog() throws Exception {
        StubServer server = AppHarness.server();
        // Two pages of different sizes, Letter then A4, so the dialog must draw more than the
        // first page.
        writePdf(cachedPdf(server), PDRectangle.LETTER, PDRectangle.A4);
        HomeActivity home = EstimateScreens.estimate();

        home.findViewById(R.id.estimateImageView).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's pdfView holds a scrolling container whose first child holds one ImageView
        // per page; the casts depend on this nesting.
        ViewGroup scroller = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.pdfView)).getChildAt(0);
        ViewGroup pages = (ViewGroup) scroller.getChildAt(0);
        assertEquals(2, pages.getChildCount());
        assertTrue(hasInk(((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap()));
        dialog.findViewById(R.id.estimateModalDismissButton).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * The shadow replaces PrintManager.print, so the job and its adapter are recorded here and
     * never reach a print service.
     */
    @Test
    @Config(shadows = Printing.class)
    public void printHandsThePdfToThePrintManagerUnderTheClaimNumber() throws Exception {
        StubServer server = AppHarness.server();
        HomeActivity home = EstimateScreens.estimate();

        home.findViewById(R.id.estimatePrintButton).performClick();

        // The job name is a fixed string; the claim number appears only in the document name
        // checked below.
        assertEquals("CalrolixEstimate Document", Printing.sJobName);
        AtomicReference<PrintDocumentInfo> info = new AtomicReference<>();
        // The test stands in for the print framework and calls onLayout with null attributes; info
        // is read right after the call, so the adapter must report onLayoutFinished before
        // onLayout returns.
        Printing.sAdapter.onLayout(null, null, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                info.set(documentInfo);
            }
        }, new Bundle());
        assertEquals("CLM-1005.pdf", info.get().getName());
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, info.get().getContentType());

        File printed = new File(app().getCacheDir(), "printed.pdf");
        AtomicReference<PageRange[]> written = new AtomicReference<>();
        // MODE_CREATE makes the destination file, so the adapter writes into an empty descriptor.
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(printed,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
            Printing.sAdapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            written.set(pages);
                        }
                    });
        }
        // The adapter must report back exactly the ALL_PAGES range it was asked for.
        assertArrayEquals(new PageRange[] {PageRange.ALL_PAGES}, written.get());
        // Byte-for-byte equality shows the adapter copies the downloaded PDF as it is, without
        // rendering or changing it.
        assertArrayEquals(Files.readAllBytes(cachedPdf(server).toPath()), Files.readAllBytes(printed.toPath()));
    }

    @Test
    public void downloadCutShortLeavesNoPdfAndTryAgainShowsTheEstimate() throws Exception {
        // The harness server is still needed for login and the claim list; only the PDF comes from
        // the local HttpServer below.
        AppHarness.server();
        File whole = new File(app().getCacheDir(), "whole.pdf");
        writePdf(whole, PDRectangle.LETTER);
        byte[] pdf = Files.readAllBytes(whole.toPath());
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer network = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        network.createContext("/", exchange -> {
            // A response length of 0 makes HttpServer send a chunked body with no declared length,
            // so the app cannot tell from the headers that the body is short.
            exchange.sendResponseHeaders(200, 0);
            // The first request gets only half the bytes (for a 1000-byte file, 500) and every
            // later request gets all of them; incrementAndGet also counts requests for the final
            // check.
            exchange.getResponseBody().write(pdf, 0, requests.incrementAndGet() == 1 ? pdf.length / 2 : pdf.length);
            exchange.getResponseBody().flush();
            if (requests.get() == 1) {
                // Throwing from the handler ends the first exchange without a clean close, so the
                // client sees the connection drop partway through the body.
                throw new IOException("the network drops");
            }
            exchange.close();
        });
        network.start();
        String url = "http://localhost:" + network.getAddress().getPort() + "/estimates/301.pdf";
        HomeActivity home = EstimateScreens.home();
        EstimateScreens.tapClaim(home, 105, SupplementInfoFragment.class);
        Assignment assignment = app().getCurrentAssignment();
        // The URL is swapped on the current assignment before leaving the supplement info, so the
        // estimate screen downloads from the local server.
        assignment.claim.estimate.estimatePdfUrl = url;
        app().setCurrentAssignment(assignment);
        home.findViewById(R.id.understandButton).performClick();

        // The failed download is signalled by a showing UtilityDialog, which is why the wait
        // checks both its type and isShowing.
        AppHarness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof UtilityDialog && ShadowDialog.getLatestDialog().isShowing());
        // The half-received body must not be left at the final path, or a later open would find a
        // broken file and skip the download.
        assertFalse(new File(app().getFilesDir(), "CLM-1005_" + ConfigurableResources.md5(url) + ".pdf").exists());
        assertFalse(home.findViewById(R.id.estimateImageView).isEnabled());
        // The dialog's top button starts the download again; the thumbnail becomes enabled only
        // after a full copy arrives.
        ShadowDialog.getLatestDialog().findViewById(R.id.modal_top_button).performClick();
        AppHarness.waitFor(() -> home.findViewById(R.id.estimateImageView).isEnabled());
        network.stop(0);
        assertEquals(792, thumbnail(home).getHeight());
        // Two requests: the cut one and one retry, with no extra download after success.
        assertEquals(2, requests.get());
    }

    @Test
    public void printIsOfferedOnlyOnceTheWholePdfIsThere() {
        AppHarness.server();
        HomeActivity home = EstimateScreens.home();
        EstimateScreens.tapClaim(home, 105, SupplementInfoFragment.class);
        List<Runnable> download = new ArrayList<>();
        // Replacing the AsyncTask executor queues the download as a Runnable instead of running
        // it, so the screen can be checked while no PDF exists.
        ShadowPausedAsyncTask.overrideExecutor(download::add);
        home.findViewById(R.id.understandButton).performClick();
        AppHarness.waitFor(() -> top(home) instanceof EstimateFragment);

        assertFalse(home.findViewById(R.id.estimatePrintButton).isEnabled());
        // The default executor is restored before the queued tasks run, so any task they start
        // runs normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        download.forEach(Runnable::run);
        AppHarness.waitFor(() -> home.findViewById(R.id.estimateImageView).isEnabled());
        assertTrue(home.findViewById(R.id.estimatePrintButton).isEnabled());
    }

    @Test
    public void supplementInfoIsShownOnceThenTheClaimGoesStraightToTheEstimate() {
        AppHarness.server();
        HomeActivity home = EstimateScreens.home();
        EstimateScreens.tapClaim(home, 105, SupplementInfoFragment.class);
        home.findViewById(R.id.understandButton).performClick();
        AppHarness.waitFor(() -> top(home) instanceof EstimateFragment);

        home.onBackPressed();
        AppHarness.waitFor(() -> home.findViewById(R.id.claimsListView) != null);
        // The second tap on the same claim lands straight on EstimateFragment, so the understood
        // state of the info screen outlives the back navigation.
        EstimateScreens.tapClaim(home, 105, EstimateFragment.class);

        assertEquals(View.VISIBLE, home.findViewById(R.id.estimateNextButton).getVisibility());
    }

    /**
     * Rebuilds the app's cache name for the PDF: files directory, claim number, an underscore, the
     * md5 of the full URL, and .pdf.
     */
    private static File cachedPdf(StubServer server) {
        String url = server.baseUrl() + "/estimates/301.pdf";
        return new File(app().getFilesDir(), "CLM-1005_" + ConfigurableResources.md5(url) + ".pdf");
    }

    /**
     * Each page gets a filled 50-point square near the bottom-left corner (PDF coordinates start
     * there), so any rendering has non-white pixels; the file is overwritten if it exists.
     */
    private static void writePdf(File file, PDRectangle... pageSizes) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (PDRectangle size : pageSizes) {
                PDPage page = new PDPage(size);
                document.addPage(page);
                try (PDPageContentStream ink = new PDPageContentStream(document, page)) {
                    ink.addRect(10, 10, 50, 50);
                    ink.fill();
                }
            }
            document.save(file);
        }
    }

    /**
     * Assumes the thumbnail's drawable is a BitmapDrawable; any other drawable makes the cast
     * throw.
     */
    private static Bitmap thumbnail(HomeActivity home) {
        return ((BitmapDrawable) ((ImageView) home.findViewById(R.id.estimateImageView)).getDrawable()).getBitmap();
    }

    /**
     * Samples every second pixel on both axes, a quarter of the bitmap, which cannot miss a
     * 50-pixel square; any pixel that is not exactly opaque white counts, including transparent
     * ones.
     */
    private static boolean hasInk(Bitmap bitmap) {
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) {
                if (bitmap.getPixel(x, y) != Color.WHITE) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The print service's part: it takes the job and its adapter. */
    @Implements(PrintManager.class)
    public static class Printing {
        /**
         * Static fields let the test body read what the shadow instance recorded when the app
         * called print.
         */
        static String sJobName;
        static PrintDocumentAdapter sAdapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            sJobName = printJobName;
            sAdapter = documentAdapter;
            // The app receives null instead of a PrintJob.
            return null;
        }
    }
}
