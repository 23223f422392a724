// Stand-in for Anko's `bg` (anko-coroutines; Anko is not served here), written from its call shape
// in ImagesPickerActivity.kt: runs the block on a background pool and returns its Deferred.
package org.jetbrains.anko.coroutines.experimental

import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.newFixedThreadPoolContext

@PublishedApi
internal val POOL = newFixedThreadPoolContext(2, "bg")

inline fun <T> bg(crossinline block: () -> T): Deferred<T> = async(POOL) { block() }
