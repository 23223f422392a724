/*
 * Tests ImagesPickerActivity against a fake MediaStore image cursor and a stub thumbnail bitmap,
 * so each cell's image can be checked by identity. A plain caller activity starts the picker for a
 * result, and the test builds the picker from the recorded intent. Helpers bind off-screen cells
 * by scrolling, tap or long-press them, and idle the main looper past the following frames. The
 * tests cover permission refusal, loading 20 thumbnails first and then more as the last cell
 * binds, the full-size image dialog, select mode, the upload result and cancelling.
 */
package me.calrolix.camera;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import me.calrolix.camera.activities.GalleryRecyclerViewAdapter;
import me.calrolix.camera.activities.ImagesPickerActivity;

import static me.calrolix.standard2.AppHarness.app;
import static me.calrolix.standard2.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagesPickerActivityTest {

    /**
     * Expected result URIs are this URI with the image id appended.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Returned for every thumbnail, so a cell showing this exact instance was loaded from the fake
     * store.
     */
    private final Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    /**
     * The sort order the picker passed to the query, captured by the fake cursor.
     */
    private String sortOrder;
    private ImagesPickerActivity picker;
    private RecyclerView grid;

    /** The shadow MediaStore holds images 1..count, taken in that order (the newest is count). */
    private void images(int count) {
        // Resetting the resolver lets a test call images(4) to replace the cursor for 30 images
        // set up in @Before.
        ShadowMediaStore.setStubBitmapForThumbnails(thumbnail);
        ShadowContentResolver.reset();
        shadowOf(app().getContentResolver()).setCursor(IMAGES, new BaseCursor() {
            // The cursor supports only moveToLast and moveToPrevious, so it is walked from the
            // last row to the first. Position 0 therefore gets id count; with 30 images, position
            // 1 gets id 29.
            int row = -1;

            @Override
            public void setQuery(Uri uri, String[] projection, String selection, String[] args, String order) {
                sortOrder = order;
            }

            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean moveToLast() {
                row = count - 1;
                // An empty library reports that there is no last row.
                return count > 0;
            }

            @Override
            public boolean moveToPrevious() {
                // Pre-decrement: after row 0 is read, the next move fails and ends the walk.
                return --row >= 0;
            }

            @Override
            public String getString(int column) {
                // Every column returns the 1-based row number as a string, which the picker
                // appends to the URI as the image id.
                return String.valueOf(row + 1);
            }

            @Override
            public void close() {
            }
        });
    }

    @Before
    public void granted() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        images(30);
    }

    /** Started for a result, as a caller would. */
    private void start() {
        // The shadow records the request instead of launching the picker, so the picker is built
        // from that recorded intent with request code 100.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        caller.startActivityForResult(new Intent(caller, ImagesPickerActivity.class),
                ImagesPickerActivity.INTENT_GALLERY_IMAGES_REQUEST);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        picker = Robolectric.buildActivity(ImagesPickerActivity.class, started.intent).setup().get();
        grid = picker.findViewById(R.id.recyclerView);
        idle();
    }

    /** Runs the main looper past the next frames (clicks post their handlers; layout follows). */
    private static void idle() {
        // 100 ms of looper time, enough for posted click handlers and the layout after them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The cell as shown, scrolled into view (so it binds) if it is not. */
    private View cell(int position) {
        // RecyclerView binds only cells in view, so an off-screen position is scrolled to and laid
        // out before its holder is read.
        if (grid.findViewHolderForAdapterPosition(position) == null) {
            grid.scrollToPosition(position);
            idle();
        }
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean showsThumbnail(int position) {
        ImageView image = cell(position).findViewById(R.id.cell_imageView);
        // Compares by identity with the stub, so a placeholder or a different image fails.
        return image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap() == thumbnail;
    }

    private boolean checked(int position) {
        CheckBox box = cell(position).findViewById(R.id.gallery_cell_checkbox);
        // A hidden checkbox counts as unchecked, whatever its checked state.
        return box.getVisibility() == View.VISIBLE && box.isChecked();
    }

    private void tap(int position) {
        cell(position).findViewById(R.id.cell_imageView).performClick();
        idle();
    }

    private void longPress(int position) {
        cell(position).findViewById(R.id.cell_imageView).performLongClick();
        idle();
    }

    private void click(int id) {
        picker.findViewById(id).performClick();
        idle();
    }

    private String title() {
        return ((TextView) picker.findViewById(R.id.gallery_toolbar_title_textView)).getText().toString();
    }

    private int toolbarColour() {
        return ((ColorDrawable) picker.findViewById(R.id.gallery_toolbar).getBackground()).getColor();
    }

    private boolean uploadShown() {
        View upload = picker.findViewById(R.id.gallery_toolbar_upload_button);
        return upload.getVisibility() == View.VISIBLE && upload.isEnabled();
    }

    @Test
    public void withoutReadPermissionReturns400() {
        shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start();
        // The picker finishes at once, with the permission error code as its result.
        assertTrue(picker.isFinishing());
        assertEquals(ImagesPickerActivity.PERMISSION_NOT_GRANTED_ERROR_CODE, shadowOf(picker).getResultCode());
    }

    @Test
    public void showsTwentyThumbnailsThenPagesOfSixAsTheLastCellBinds() {
        start();
        // The query asks for images sorted by date taken.
        assertEquals(MediaStore.Images.Media.DATE_TAKEN, sortOrder);
        // The first load shows 20 cells. Binding the last cell adds 6 (26 in total), then the 4
        // that remain (30 in total).
        assertEquals(20, grid.getAdapter().getItemCount());
        assertTrue(showsThumbnail(0) && showsThumbnail(19));
        waitFor(() -> grid.getAdapter().getItemCount() == 26 && showsThumbnail(20));
        assertTrue(showsThumbnail(25));
        waitFor(() -> grid.getAdapter().getItemCount() == 30 && showsThumbnail(29));
    }

    @Test
    public void aLibraryUnderTwentyShowsWhatItHas() {
        images(4);
        start();
        // With fewer than 20 images, all of them are shown and no more are asked for.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertTrue(showsThumbnail(3));
    }

    @Test
    public void pagesThatArriveOutOfOrderFillTheirOwnRows() {
        start();
        // An adapter built directly with 20 thumbnails, so the test can drive loading by hand.
        GalleryRecyclerViewAdapter adapter = new GalleryRecyclerViewAdapter(picker, picker,
                new ArrayList<>(Collections.nCopies(20, thumbnail)));
        // Two loads, rows 20-25 and then 26-29, the second finishing first.
        Bitmap earlier = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Bitmap later = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Rows are reserved first: 6 for positions 20–25, then 4 for positions 26–29. Pages are
        // keyed by absolute position, so each page fills its own rows whichever arrives first.
        adapter.addMoreRows(6);
        adapter.addMoreRows(4);
        adapter.addNewData(page(26, 4, later), false);
        adapter.addNewData(page(20, 6, earlier), true);
        assertSame(earlier, bound(adapter, 20));
        assertSame(later, bound(adapter, 26));
    }

    /**
     * Maps positions from to from + count − 1 to the same bitmap.
     */
    private static HashMap<Integer, Bitmap> page(int from, int count, Bitmap image) {
        HashMap<Integer, Bitmap> page = new HashMap<>();
        for (int i = from; i < from + count; i++) {
            page.put(i, image);
        }
        return page;
    }

    private Bitmap bound(GalleryRecyclerViewAdapter adapter, int position) {
        // Creates and binds a holder outside the grid, to read the bitmap bound at a position.
        GalleryRecyclerViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(grid, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((BitmapDrawable) holder.getMImage().getDrawable()).getBitmap();
    }

    @Test
    public void aTapShowsTheFullImageNewestFirst() {
        start();
        tap(1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView full = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap image = ((BitmapDrawable) full.getDrawable()).getBitmap();
        // Position 1 holds id 29. The shadow bitmap's description names the URI it was decoded
        // from.
        assertEquals("Bitmap for " + Uri.withAppendedPath(IMAGES, "29"), shadowOf(image).getDescription());
        // Tapping the full image closes the dialog.
        full.performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aLongPressEntersSelectMode() {
        start();
        assertEquals(app().getString(R.string.gallery_toolbar_default_title), title());
        assertFalse(uploadShown());
        // A long press on cell 4 recolours the toolbar, shows the count and the upload button, and
        // checks only that cell.
        longPress(4);
        assertEquals(ContextCompat.getColor(app(), R.color.gallery_toolbar_upload_color), toolbarColour());
        assertEquals("1 selected", title());
        assertTrue(uploadShown());
        assertTrue(checked(4));
        assertFalse(checked(5));
    }

    @Test
    public void tapsSelectAndDeselect() {
        start();
        longPress(0);
        tap(2);
        assertEquals("2 selected", title());
        assertTrue(checked(2));
        tap(2);
        assertEquals("1 selected", title());
        assertFalse(checked(2));
        tap(0);
        // Deselecting the last selected image leaves an empty title rather than the default one.
        assertEquals("", title());
        assertFalse(checked(0));
    }

    @Test
    public void uploadReturnsTheChosenImages() {
        start();
        longPress(0);
        tap(2);
        click(R.id.gallery_toolbar_upload_button);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<Uri> chosen = shadowOf(picker).getResultIntent()
                .getParcelableArrayListExtra(ImagesPickerActivity.INTENT_EXTRA_IMAGES_TO_UPLOAD);
        // Positions 0 and 2 hold ids 30 and 28. They are compared as sets because the order of the
        // result list is not asserted.
        assertEquals(new HashSet<>(Arrays.asList(Uri.withAppendedPath(IMAGES, "30"), Uri.withAppendedPath(IMAGES, "28"))),
                new HashSet<>(chosen));
    }

    @Test
    public void crossOrBackLeavesSelectModeThenCloses() {
        start();
        longPress(0);
        // The cross leaves select mode and restores the default toolbar without closing the
        // picker.
        click(R.id.gallery_toolbar_cancel_button);
        assertFalse(picker.isFinishing());
        assertEquals(ContextCompat.getColor(app(), R.color.gallery_toolbar_default_color), toolbarColour());
        assertEquals(app().getString(R.string.gallery_toolbar_default_title), title());
        assertFalse(uploadShown());
        assertFalse(checked(0));
        longPress(1);
        // In select mode, back only leaves that mode. A second back closes the picker with
        // RESULT_CANCELED.
        picker.onBackPressed();
        assertFalse(picker.isFinishing());
        assertFalse(checked(1));
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
