/*
 * Lets the user browse the device's images in a three-column grid and return a chosen set to the
 * calling activity as content URIs. onCreate checks read permission, loads every image id newest
 * first into mImagesIdList and gives the adapter thumbnails for the first batch; later batches are
 * decoded off the UI thread when the adapter calls onLoadMore. Adapter positions index straight
 * into mImagesIdList, and selections are kept in mCheckedImages keyed by that position. A long
 * click enters select mode; back or the cancel cross leaves it and clears the selection, and the
 * upload button finishes with the selected URIs.
 */
package me.calrolix.camera.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import java.io.IOException

import kotlinx.android.synthetic.main.gallery_recycler_view.*
import kotlinx.android.synthetic.main.gallery_toolbar_custom_layout.*
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async

import me.calrolix.camera.R

import org.jetbrains.anko.coroutines.experimental.bg
import org.jetbrains.anko.sdk25.coroutines.onClick

class ImagesPickerActivity : AppCompatActivity(), GalleryRecyclerViewAdapter.RecyclerViewListener {

    companion object {
        /**
         * Result extra key, a custom result code sent when storage read permission is missing, and
         * the thumbnail count decoded synchronously in onCreate.
         */
        const val INTENT_EXTRA_IMAGES_TO_UPLOAD = "INTENT_EXTRA_IMAGES_TO_UPLOAD"
        const val PERMISSION_NOT_GRANTED_ERROR_CODE = 400
        const val INTENT_GALLERY_IMAGES_REQUEST = 100
        const val IMAGES_TO_LOAD_AT_BEGINNING = 20
    }

    private lateinit var mAdapterGallery: GalleryRecyclerViewAdapter
    /**
     * True while the toolbar is in select mode; onBackPressed reads it to decide between leaving
     * select mode and finishing.
     */
    private var inSelectMode: Boolean = false
    private val TAG = "ImagesPickerActivity"
    private val UPLOAD_BUTTON_ENABLE_ALPHA = 1f
    private val UPLOAD_BUTTON_DISABLE_ALPHA = .3f

    internal val IMAGES_TO_FETCH_AMOUNT = 6
    /**
     * Image ids as strings, ordered newest first; every adapter position maps to the id at the
     * same index here.
     */
    internal var mImagesIdList = arrayListOf<String>()
    /**
     * Selected images keyed by adapter position, so selecting the same position twice keeps one
     * entry.
     */
    private var mCheckedImages = hashMapOf<Int, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Checked before any layout is set, so without permission the activity finishes with code
        // 400 and never queries MediaStore.
        if (ContextCompat.checkSelfPermission(this@ImagesPickerActivity, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            setResult(PERMISSION_NOT_GRANTED_ERROR_CODE)
            finish()
            return
        }

        setTheme(R.style.gallery_theme)
        setContentView(R.layout.gallery_recycler_view)
        setSupportActionBar(gallery_toolbar)
        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar?.setCustomView(R.layout.gallery_toolbar_custom_layout)

        (gallery_toolbar_cancel_button as AppCompatImageButton).onClick {
            onCancelCrossClicked()
        }
        (gallery_toolbar_upload_button as Button).onClick {
            onUploadButtonClicked()
        }

        // The id list must be filled before getFirstImages, which reads it to pick the first
        // thumbnails.
        mImagesIdList = getImageIDs()
        recyclerView.layoutManager = GridLayoutManager(this@ImagesPickerActivity, 3)
        mAdapterGallery = GalleryRecyclerViewAdapter(this@ImagesPickerActivity, this@ImagesPickerActivity, getFirstImages())
        recyclerView.adapter = mAdapterGallery
    }

    private fun getImageIDs(): ArrayList<String> {
        // All three projected columns are _ID, so reading column index 2 below still yields the
        // image id.
        val includedColumns = Array(3) { MediaStore.MediaColumns._ID }
        val cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, includedColumns,
                null, null, MediaStore.Images.Media.DATE_TAKEN)
        val cursorSize = cursor.count
        val ids = arrayListOf<String>()
        Log.d("ImagePickerActivity", "Images found: " + cursorSize)
        // Walk from the last row backwards so the newest images come first
        cursor.moveToLast()
        for (i in 0 until cursorSize) {
            ids.add(cursor.getString(2))
            cursor.moveToPrevious()
        }
        cursor.close()
        return ids
    }

    private fun getFirstImages(): ArrayList<Bitmap> {
        val imagesThumbnail = arrayListOf<Bitmap>()

        // Takes min(size, 20), so a device with 7 images decodes 7 thumbnails and one with none
        // gives the adapter an empty list.
        val toIndex = if (mImagesIdList.size < IMAGES_TO_LOAD_AT_BEGINNING) mImagesIdList.size else IMAGES_TO_LOAD_AT_BEGINNING
        for (i in 0 until toIndex)
            imagesThumbnail.add(MediaStore.Images.Thumbnails.getThumbnail(contentResolver, mImagesIdList[i].toLong(), MediaStore.Images.Thumbnails.MINI_KIND, null))

        return imagesThumbnail
    }

    /**
     * Decodes up to IMAGES_TO_FETCH_AMOUNT thumbnails starting at position, keyed by absolute list
     * index so the adapter can place them.
     */
    internal fun getImageThumbnail(position: Int): HashMap<Int, Bitmap> {
        val imagesThumbnail = hashMapOf<Int, Bitmap>()

        // Clamped to the list end: with 20 ids and position 18, 18 + 6 = 24 is past the end, so
        // only indices 18 and 19 are returned.
        val toIndex = if ((position + IMAGES_TO_FETCH_AMOUNT) >= mImagesIdList.size) mImagesIdList.size else (position + IMAGES_TO_FETCH_AMOUNT)
        for (i in position until toIndex)
            imagesThumbnail.put(i, MediaStore.Images.Thumbnails.getThumbnail(contentResolver, mImagesIdList[i].toLong(), MediaStore.Images.Thumbnails.MINI_KIND, null))

        return imagesThumbnail

    }

    private fun showImage(image: Bitmap) {
        // The dialog closes on a touch outside it or a tap on the image itself.
        val dialog = Dialog(this@ImagesPickerActivity, R.style.Theme_CustomDialog)
        dialog.setCanceledOnTouchOutside(true)
        val imageView = ImageView(this@ImagesPickerActivity)
        imageView.setImageBitmap(image)
        dialog.setContentView(imageView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT))
        imageView.onClick {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Row counts are updated on the UI thread before the background thumbnail fetch finishes, and
     * the decoded images are handed over once it completes.
     */
    override fun onLoadMore(position: Int) {
        async(UI) {
            val imagesThumbnailHashMap = bg {
                getImageThumbnail(position)
            }

            // Adds a full batch of rows unless fewer than six remain; with 50 ids and 46 items, 46
            // < 44 fails, so 50 - 46 = 4 rows are added.
            if (mAdapterGallery.itemCount < mImagesIdList.size - IMAGES_TO_FETCH_AMOUNT)
                mAdapterGallery.addMoreRows(IMAGES_TO_FETCH_AMOUNT)
            else
                mAdapterGallery.addMoreRows(mImagesIdList.size - mAdapterGallery.itemCount)

            val receivedImages = imagesThumbnailHashMap.await()
            // The flag is true only when a full batch of six came back, which is false at the end
            // of the list.
            mAdapterGallery.addNewData(receivedImages, receivedImages.size == IMAGES_TO_FETCH_AMOUNT)
        }
    }

    @Throws(IOException::class)
    override fun onImageClick(position: Int) {
        // Loads the full-size image through its content URI, not the thumbnail, on the calling
        // thread.
        val toDisplayURI = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mImagesIdList[position])
        val toDisplay = MediaStore.Images.Media.getBitmap(this.contentResolver, toDisplayURI)
        showImage(toDisplay)
    }

    override fun onImageLongClick(position: Int) {
        // Entering select mode starts with an empty title, then the long-pressed image becomes the
        // first selection.
        setToolbarTitleForSelectMode(0)
        setupToolbar(true)
        onImageSelectedForUpload(position, true)
    }

    override fun onImageSelectedForUpload(position: Int, isSelected: Boolean) {
        if (isSelected)
            mCheckedImages.put(position, mImagesIdList[position])
        else
            mCheckedImages.remove(position)

        // The upload button is enabled only while at least one image is selected, and the title
        // shows the current selection count.
        setupToolbarUploadButton(mCheckedImages.values.isNotEmpty())
        setToolbarTitleForSelectMode(mCheckedImages.values.size)
    }

    private fun onCancelCrossClicked() {
        onBackPressed()
    }

    private fun onUploadButtonClicked() {
        val toUploadIntentExtra = arrayListOf<Uri>()
        // Each selected id becomes a content URI under the external images collection; their order
        // follows HashMap key iteration, not selection order.
        mCheckedImages.keys.map {
            mCheckedImages[it]?.let {
                val toUpload = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it)
                toUploadIntentExtra.add(toUpload)
            }
        }

        val intent = Intent()
        intent.putParcelableArrayListExtra(INTENT_EXTRA_IMAGES_TO_UPLOAD, toUploadIntentExtra)
        // The caller receives RESULT_OK with the URI list under INTENT_EXTRA_IMAGES_TO_UPLOAD.
        setResult(Activity.RESULT_OK, intent);
        finish()
    }

    private fun setupToolbarUploadButton(shouldBeEnabled: Boolean) {
        (gallery_toolbar_upload_button as Button).isEnabled = shouldBeEnabled

        // A disabled button stays visible but is dimmed to 30% opacity.
        if (shouldBeEnabled)
            (gallery_toolbar_upload_button as Button).alpha = UPLOAD_BUTTON_ENABLE_ALPHA
        else
            (gallery_toolbar_upload_button as Button).alpha = UPLOAD_BUTTON_DISABLE_ALPHA
    }

    private fun setToolbarTitleForSelectMode(imageSelectedCount: Int) {
        // A count of zero clears the title; any positive count is formatted into the upload title
        // string.
        val displayValue = if (imageSelectedCount > 0) String.format(getString(R.string.gallery_toolbar_upload_title), imageSelectedCount) else ""
        (gallery_toolbar_title_textView as TextView).text = displayValue
    }

    /**
     * Switches the toolbar color, the upload button visibility and the adapter's select mode
     * together so they stay in step.
     */
    private fun setupToolbar(forSelectMode: Boolean) {
        val colorRes = if (forSelectMode) R.color.gallery_toolbar_upload_color else R.color.gallery_toolbar_default_color
        val uploadButtonVisibility = if (forSelectMode) View.VISIBLE else View.GONE
        inSelectMode = forSelectMode
        supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this@ImagesPickerActivity, colorRes)))
        (gallery_toolbar_upload_button as Button).visibility = uploadButtonVisibility
        mAdapterGallery.selectModeActive(inSelectMode)

        // Leaving select mode drops every selection and restores the default title.
        if (!forSelectMode) {
            setupToolbarUploadButton(false)
            mCheckedImages = hashMapOf()
            (gallery_toolbar_title_textView as TextView).text = getString(R.string.gallery_toolbar_default_title)
        }
    }

    /**
     * In select mode, back only exits select mode; a second press finishes the activity without
     * setting RESULT_OK.
     */
    override fun onBackPressed() {
        if (inSelectMode) {
            setupToolbar(false)
        } else {
            finish()
        }
    }
}
