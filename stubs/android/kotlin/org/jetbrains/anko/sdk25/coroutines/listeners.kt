// Stand-in for Anko's `View.onClick` and `View.onLongClick` (anko-sdk25-coroutines; Anko is not
// served here), written from their call shapes in ImagesPickerActivity.kt and
// GalleryRecyclerViewAdapter.kt: each sets a listener that launches the handler in UI.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View
import kotlin.coroutines.experimental.CoroutineContext
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

fun View.onClick(context: CoroutineContext = UI, handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnClickListener { v -> launch(context) { handler(v) } }
}

// Returns returnValue to the view, so by default the click listener also runs on release.
fun View.onLongClick(context: CoroutineContext = UI, returnValue: Boolean = false,
                     handler: suspend CoroutineScope.(v: View?) -> Unit) {
    setOnLongClickListener { v -> launch(context) { handler(v) }; returnValue }
}
