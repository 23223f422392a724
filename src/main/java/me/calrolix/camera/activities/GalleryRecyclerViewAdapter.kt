/*
 * Drives a bitmap gallery grid with paging and a multi-select mode. getItemViewType picks a
 * selected or unselected cell layout from mSelectedImages, and onCreateViewHolder inflates that
 * layout. onBindViewHolder shows a bitmap or a placeholder, asks the listener for more data when
 * the last row binds, and wires clicks that either open an image or toggle its selection.
 * addMoreRows and addNewData grow the row count and the bitmap list separately, so rows can exist
 * before their bitmaps arrive. selectModeActive switches the checkboxes on or off.
 */
package me.calrolix.camera.activities

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.TreeMap

import me.calrolix.camera.R

import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onLongClick

class GalleryRecyclerViewAdapter(listener: RecyclerViewListener,
                                 context: Context,
                                 data: ArrayList<Bitmap>)
    : RecyclerView.Adapter<GalleryRecyclerViewAdapter.ViewHolder>() {

    interface RecyclerViewListener {
        @Throws(IOException::class)
        fun onImageClick(position: Int)
        fun onImageLongClick(position: Int)
        fun onImageSelectedForUpload(position: Int, isSelected: Boolean)
        fun onLoadMore(position: Int)
    }

    enum class GalleryViewType {
        UNSELECTED_IMAGE_TYPE, SELECTED_IMAGE_TYPE
    }

    private val mData: ArrayList<Bitmap> = data
    private val mContext: Context = context
    /**
     * The row count is kept apart from mData.size; rows at or past mData.size show the placeholder
     * until their bitmaps are added.
     */
    private var mCount: Int = data.size
    private var inSelectMode = false
    /**
     * Keyed by adapter position; a missing or false entry counts as unselected.
     */
    private var mSelectedImages: HashMap<Int, Boolean> = HashMap()
    private val mListener: RecyclerViewListener = listener

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mImage: ImageView = itemView.findViewById(R.id.cell_imageView)
        val mCheckBox: CheckBox = itemView.findViewById(R.id.gallery_cell_checkbox)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutId = if (viewType == GalleryViewType.UNSELECTED_IMAGE_TYPE.ordinal) R.layout.gallery_cell_unselected_layout
                else R.layout.gallery_cell_selected_layout
        val view = LayoutInflater.from(mContext).inflate(layoutId, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mCount
    }

    /**
     * For example, if mSelectedImages[3] is true, position 3 returns SELECTED_IMAGE_TYPE.ordinal,
     * so onCreateViewHolder inflates the selected layout for it.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            mSelectedImages[position] == null || mSelectedImages[position] == false ->
                GalleryViewType.UNSELECTED_IMAGE_TYPE.ordinal
            else -> GalleryViewType.SELECTED_IMAGE_TYPE.ordinal
        }
    }

    /**
     * Set from addNewData; once it is false, binding the last row no longer calls onLoadMore.
     */
    private var mIsThereMoreToLoad = true

    /**
     * With itemCount 10, binding position 9 calls onLoadMore(10), the first position not yet
     * shown.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // If the user has scrolled to the last cell.
        if (mIsThereMoreToLoad && (itemCount - 1 <= position && itemCount >= position)) {
            // Gets more photos
            mListener.onLoadMore(position + 1)
        }

        holder?.let {
            holder.mCheckBox.visibility = if (inSelectMode) View.VISIBLE else View.GONE
            if (position < mData.size) {
                holder.mImage.setImageBitmap(mData[position])
            } else {
                holder.mImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.empty_placeholde))
            }

            (holder.mImage).onClick {
                Log.d("Adapter", "Position clicked: $position")
                if (!inSelectMode) {
                    mListener.onImageClick(position)
                } else {
                    // The new state is the opposite of the checkbox as it is now, and the same
                    // value goes to the listener.
                    mSelectedImages[position] = !holder.mCheckBox.isChecked
                    mListener.onImageSelectedForUpload(position, !holder.mCheckBox.isChecked)
                    // Rebinding this row makes getItemViewType run again, so the cell can switch
                    // between the selected and unselected layouts.
                    notifyItemChanged(position)
                }
            }

            (holder.mImage).onLongClick {
                if (!inSelectMode) {
                    mListener.onImageLongClick(position)
                    // This records a selection without notifying, so the layout only changes when
                    // the row is next bound.
                    mSelectedImages[position] = !holder.mCheckBox.isChecked
                }
            }
        }
    }

    /** Bitmaps that arrived before the rows ahead of them were filled, keyed by position. */
    private val mPendingImages = TreeMap<Int, Bitmap>()

    fun addNewData(moreImages: HashMap<Int, Bitmap>, thereIsMoreToLoad: Boolean) {
        // Each bitmap goes to the row its key names, whatever order the pages arrive in: keys
        // are appended in ascending order once every row before them is filled, a page that
        // arrives early waits for the one before it, and a key already filled is dropped.
        mPendingImages.putAll(moreImages)
        // For example, with mData.size 4 and pending keys {2, 4, 5, 7}: key 2 is dropped, 4 and 5
        // are appended, and 7 stays pending because 6 has not arrived.
        while (mPendingImages.isNotEmpty() && mPendingImages.firstKey() <= mData.size) {
            val entry = mPendingImages.pollFirstEntry()
            if (entry.key == mData.size) mData.add(entry.value)
        }
        mIsThereMoreToLoad = thereIsMoreToLoad
        notifyDataSetChanged()
    }

    /**
     * This adds rows without bitmaps; they show the placeholder until addNewData fills them.
     */
    fun addMoreRows(numOfRows: Int) {
        mCount += numOfRows
        notifyDataSetChanged()
    }

    /**
     * Turning the mode off discards every selection. The full rebind then hides the checkboxes and
     * returns all cells to the unselected layout.
     */
    fun selectModeActive(isActive: Boolean) {
        inSelectMode = isActive
        if (!isActive) {
            mSelectedImages = HashMap()
        }
        notifyDataSetChanged()
    }

}
